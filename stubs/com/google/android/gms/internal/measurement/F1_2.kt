// Stand-in for a measurement library's event object, handed on as it is.
package com.google.android.gms.internal.measurement

class F1_2
