/*
 * Shows one card's details above a swipeable list of that card's coupons, with a button that opens
 * the coupon scanner for the same card. onCreate reads the card id from the intent, throws on a
 * negative id, and finishes early if the model has no record for it. onResume then refills the
 * adapter from the model each time the screen returns. The inner adapter keeps coupons in a list
 * keyed by coupon id and implements the hooks of its swipe base class. Removing the last coupon
 * leaves the screen, tapping a row runs the coupon use flow and marks it used, and a long press
 * opens the coupon editor.
 */
package com.valsara.cardwallet.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import app.bdd.CardModel
import app.bdd.Coupon
import app.binding.ActivityListCouponsBinding
import app.binding.CardBinding
import app.binding.ContentBinding
import app.coupon.CouponStore
import com.valsara.cardwallet.R
import format.DateFormats
import imageloading.CardImageUtils
import usage.CouponUseCase
import java.util.Date
import navigation.ActivityRouter
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.launch
import swipe.SwipeAdapterBase
import swipe.SwipeListener
import swipe.SwipeViewHolderBase

class ListCouponsActivity : BaseActivity() {

    private lateinit var binding: ActivityListCouponsBinding
    private lateinit var contentBinding: ContentBinding
    private lateinit var cardBinding: CardBinding

    private lateinit var model: CardModel
    /**
     * Stays -1 until onCreate reads the "CardID" extra; any negative value is rejected there.
     */
    private var cardId = -1
    private lateinit var couponAdapter: CouponListAdapter

    /**
     * Closes any open swipe rows before leaving. Tapping the card header also leads here, and so
     * does the adapter when its last coupon is removed.
     */
    override fun onBackPressed() {
        couponAdapter.closeAllItems()
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityListCouponsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        contentBinding = binding.content
        cardBinding = contentBinding.ownerCardLayout

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)


        model = CardModel.get(this)
        // A missing extra yields the default -1, so the next check throws instead of showing an
        // empty list.
        cardId = intent.getIntExtra("CardID", -1)
        if (cardId < 0) {
            throw IllegalArgumentException("Bad card reference")
        }

        // The scanner gets the same card id; coupons it adds show up when onResume reloads the
        // list.
        binding.fabNew.setOnClickListener {
            val intent = Intent(this, ActivityRouter.couponScannerActivity())
            intent.putExtra("CardID", cardId)
            startActivity(intent)
        }

        // On this path the adapter is never created, which is why onResume checks isFinishing
        // before using it.
        val record = model.getCardById(cardId) ?: return finish()

        cardBinding.cardTitle.text = record.title
        val cardImage = cardBinding.cardLogo
        if (record.file != null) {
            // The image file is stored as a view tag before the bitmap is loaded asynchronously in
            // the activity's scope.
            cardImage.setTag(R.id.image_file_tag, record.file)
            scope.launch {
                CardImageUtils.displayBitmapWhenReady(record, cardImage)
            }
            cardImage.visibility = View.VISIBLE
        } else {
            cardImage.visibility = View.INVISIBLE
        }
        cardBinding.cardNumber.text = record.number
        cardBinding.cardCategory.text = record.owner

        val timestamp = record.validity
        // A negative validity means the card has no expiry, so the date and alert keep their
        // layout defaults.
        if (timestamp >= 0) {
            cardBinding.cardDate.text = DateFormats.dateFormat().format(timestamp)
            // Show the alert when the card expires within 30 days
            cardBinding.expiryAlert.visibility =
                if (timestamp >= 0 && timestamp - 2592000000L < System.currentTimeMillis())
                View.VISIBLE else View.INVISIBLE
        }

        // Initialize coupon list
        val recyclerView = contentBinding.couponList
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // The adapter starts empty; it is filled by reloadCoupons, which onResume calls after
        // onCreate.
        couponAdapter = CouponListAdapter(this, cardId, model)
        recyclerView.adapter = couponAdapter
        contentBinding.ownerCardLayout.root.setOnClickListener { onBackPressed() }
    }

    override fun onResume() {
        super.onResume()
        // A list whose card was not found finished in onCreate, before its adapter was set.
        if (isFinishing) return
        couponAdapter.reloadCoupons()
    }

    inner class CouponListAdapter(
        private val activity: FragmentActivity,
        private val cardId: Int,
        private val model: CardModel,
    ) : SwipeAdapterBase<CouponListAdapter.CouponViewHolder>(3000L) {

        private val inflater: LayoutInflater = LayoutInflater.from(activity)
        /**
         * Order follows the keys returned by model.getRecordKeys for this card.
         */
        private val coupons = ArrayList<Coupon>()

        /**
         * Linear search by coupon id; a non-Int key or an id no longer in the list gives -1.
         */
        override fun positionOf(key: Any): Int {
            for (i in coupons.indices) {
                if (key is Int && coupons[i].id == key) {
                    return i
                }
            }
            return -1
        }

        /**
         * Drops the coupon from the list and asks the model to remove its record; once the list is
         * empty the activity goes back.
         */
        override fun removeItem(position: Int) {
            val record = coupons.removeAt(position)
            model.removeRecord(record.id)
            if (coupons.isEmpty()) {
                activity.onBackPressed()
            }
        }

        override fun getKey(position: Int): Int = coupons[position].id

        /**
         * Clears the undo listener so a recycled holder does not keep a restore action from an
         * earlier row.
         */
        override fun bindItem(holder: CouponViewHolder, position: Int) {
            val record = coupons[position]
            holder.bindRecord(record)
            holder.undoLayout.setOnClickListener(null)
        }

        override fun bindItemWithClick(holder: CouponViewHolder, position: Int) {
            val item = coupons[position]
            holder.bindRecord(item)
            // The key is taken at bind time: an earlier row's removal shifts positions without a rebind.
            val key = getKey(position)
            holder.undoLayout.setOnClickListener {
                restoreByKey(key)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CouponViewHolder {
            return CouponViewHolder(
                inflater.inflate(
                    R.layout.fragment_swipable_coupon_detail,
                    parent,
                    false
                )
            )
        }

        inner class CouponViewHolder(itemView: View) :
            SwipeViewHolderBase(itemView), SwipeListener {

            /**
             * Null until the first bind, so the click handlers ignore taps on an unbound row.
             */
            private var currentRecord: Coupon? = null
            private val swipeLayout: View =
                itemView.findViewById(R.id.swipeLayout)
            val undoLayout: View = itemView.findViewById(R.id.undoLayout)
            private val couponNumber: TextView = itemView.findViewById(R.id.couponNumber)
            private val couponValue: TextView = itemView.findViewById(R.id.couponValue)
            private val couponValidity: TextView = itemView.findViewById(R.id.couponValidity)
            private val couponAlarm: View = itemView.findViewById(R.id.couponAlarm)
            private val biffedBadge: View = itemView.findViewById(R.id.biffed)
            private val couponNote: TextView = itemView.findViewById(R.id.couponNote)
            private val progressBar: ProgressBar = itemView.findViewById(R.id.progressBar)

            init {
                // A tap hands the coupon to CouponUseCase.use; its callback marks the coupon used,
                // saves it and rebinds so the used badge appears.
                itemView.findViewById<View>(R.id.clickedItem)
                    .setOnClickListener {
                        currentRecord?.let {
                            scope.launch {
                                CouponUseCase.use(itemView.context, it) {
                                    // Mark the coupon as used and save it.
                                    it.used = true
                                    CouponStore.get(itemView.context).save(it)
                                    bindRecord(it)
                                }
                            }
                        }

                    }
                itemView.findViewById<View>(R.id.clickedItem)
                    .setOnLongClickListener {
                        currentRecord?.let {
                            val intent =
                                Intent(itemView.context, EditCouponActivity::class.java)
                            intent.putExtra("CouponID", it.id)
                            itemView.context.startActivity(intent)
                            return@setOnLongClickListener true
                        }
                        return@setOnLongClickListener false
                    }
            }

            override fun getSwipeView(): View = swipeLayout

            /**
             * The row fades as it slides. With width 400 and offset -200, alpha is 0.5 and the
             * view is half transparent; offsets past the width clamp to fully transparent; width 0
             * (not yet laid out) keeps it opaque.
             */
            override fun onSwipe(offset: Float) {
                var alpha = 0f
                val width = getSwipeView().width
                if (width > 0) {
                    alpha = max(0f, min(1f, abs(offset) / width))
                }
                getSwipeView().alpha = 1 - alpha
            }

            override fun onSwipeProgress(progress: Float) {
                // Counts down as the swipe progresses: a progress of 0.25 shows 75 on the bar.
                progressBar.progress = ((1.0f - abs(progress)) * 100f).toInt()
            }

            /**
             * Every view field is set on each call, so recycled holders never show a previous
             * coupon's state.
             */
            fun bindRecord(record: Coupon) {
                currentRecord = record
                // The row's tag holds the coupon id.
                itemView.tag = record.id

                biffedBadge.visibility = if (record.used) View.VISIBLE else View.GONE

                couponNumber.text = record.value
                couponValue.text = DateFormats.valueFormat().format(record.amount)

                val expiryTime = record.validity
                // Values below 1 and Long.MAX_VALUE both mean no expiry: blank text and a hidden
                // alarm.
                if (expiryTime < 1 || expiryTime == Long.MAX_VALUE) {
                    couponValidity.text = ""
                    couponAlarm.visibility = View.INVISIBLE
                } else {
                    couponValidity.text = DateFormats
                        .dateFormat().format(Date(expiryTime))
                    // Show the alarm when the coupon expires within 15 days
                    couponAlarm.visibility =
                        if (expiryTime - 1296000000L < System.currentTimeMillis())
                            View.VISIBLE else View.INVISIBLE
                }

                // TextUtils.isEmpty treats both null and "" as no note, and the note view is then
                // removed from the layout.
                if (!TextUtils.isEmpty(record.note)) {
                    couponNote.text = record.note
                    couponNote.visibility = View.VISIBLE
                } else {
                    couponNote.visibility = View.GONE
                }
            }
        }

        @SuppressLint("NotifyDataSetChanged")
        fun reloadCoupons() {
            val keys = model.getRecordKeys(cardId)
            coupons.clear()
            for (key in keys) {
                val item = model.getRecord(key) ?: continue
                coupons.add(item)
            }
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            return coupons.size
        }
    }

}
