/*
 * Checks CollectionToArray.toArray against the contract of Collection.toArray. Without a target it
 * returns an Object array of the elements. A target with room is filled and returned itself. A
 * shorter target is left untouched, and a new array of the target's runtime type comes back.
 */
package d6;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class CollectionToArrayTest {
    @Test
    public void copiesIntoTheTargetWhenItFitsElseIntoANewArrayOfItsType() {
        List<String> list = Arrays.asList("a", "b", "c");
        assertArrayEquals(new Object[] {"a", "b", "c"}, CollectionToArray.toArray(list));

        String[] longer = {"x", "x", "x", "x", "x"};
        assertSame(longer, CollectionToArray.toArray(list, longer));
        // A null after the last element marks the end; the rest is left as it was.
        assertArrayEquals(new String[] {"a", "b", "c", null, "x"}, longer);

        String[] shorter = {"x"};
        Object[] copy = CollectionToArray.toArray(list, shorter);
        assertEquals(String[].class, copy.getClass());
        assertArrayEquals(new String[] {"a", "b", "c"}, copy);
        assertEquals("x", shorter[0]);
    }
}
