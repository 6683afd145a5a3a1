// Stand-in for a fragment-library class of which the kind-15 task reads only field b.
package androidx.fragment.app

class f_2(@JvmField val b: Any)
