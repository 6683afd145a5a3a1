package app.logging

object Tags {
    const val TAG = "ConstraintTracking"
}
