/*
 * Recording states. Only TRACKING accepts fixes and accrues moving time.
 */
package com.weltaro

enum class TrackingStatus { IDLE, TRACKING, PAUSED, AUTO_PAUSED }
