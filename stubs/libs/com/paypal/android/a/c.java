// Stand-in for the internal state holder "c" of the PayPal Mobile Express Checkout library
// (package com.paypal.android.a), which no registry serves. Only the members its token thread
// uses: the request state d, its setter and two plain hooks.
package com.paypal.android.a;

final class c {

    int d;

    static void access$2200(c owner, int state) {
        owner.d = state;
    }

    void f() {
    }

    boolean e() {
        return false;
    }
}
