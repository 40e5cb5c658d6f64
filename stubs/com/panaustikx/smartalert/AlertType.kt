// A small working stand-in for the outside dialog library com.panaustikx.smartalert (not served here): the kinds of dialog.
package com.panaustikx.smartalert

/** Normal is the plain default; Progress shows a spinner; CustomImage shows the image given. */
enum class AlertType { Normal, Progress, Success, Error, Warning, CustomImage }
