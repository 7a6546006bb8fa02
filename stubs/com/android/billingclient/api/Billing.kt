// Stand-in for the app store's billing client, which is not rebuilt here: it connects, knows each product
// it is asked about, and answers unpaid: a billing flow ends with no purchase and the purchase query finds
// none. Response codes: 0 OK, 1 user canceled.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context

/** A billing call's result; b() is the response code. */
class w_2(private val code: Int) {
    fun b() = code

    override fun toString() = "BillingResult(code=$code)"
}

/** A purchase; b() is its purchase token. */
class Purchase(private val purchaseToken: String) {
    fun b() = purchaseToken
}

class ProductDetails(val productId: String, val productType: String)

/** Purchases updated. */
fun interface j0_2 {
    fun a(billingResult: w_2, purchases: List<Purchase>?)
}

/** Purchase acknowledged. */
fun interface y_2 {
    fun a(billingResult: w_2, purchaseToken: String)
}

/** Billing connection state. */
interface u_2 {
    fun onBillingSetupFinished(billingResult: w_2)

    fun onBillingServiceDisconnected()
}

/** Acknowledge-purchase parameters. */
class x_2(val purchaseToken: String) {
    companion object {
        fun b() = Builder()
    }

    class Builder {
        private var purchaseToken = ""

        fun b(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }

        fun a() = x_2(purchaseToken)
    }
}

/** Product-details query parameters. */
class k0_2(val products: List<b>) {
    companion object {
        fun a() = Builder()
    }

    class Builder {
        private var products = listOf<b>()

        fun b(products: List<b>) = apply { this.products = products }

        fun a() = k0_2(products)
    }

    /** One product asked about. */
    class b(val productId: String, val productType: String) {
        companion object {
            fun a() = Builder()
        }

        class Builder {
            private var productId = ""
            private var productType = ""

            fun b(productId: String) = apply { this.productId = productId }

            fun c(productType: String) = apply { this.productType = productType }

            fun a() = k0_2.b(productId, productType)
        }
    }
}

/** Purchase query parameters. */
class m0_2(val productType: String) {
    companion object {
        fun a() = Builder()
    }

    class Builder {
        private var productType = ""

        fun b(productType: String) = apply { this.productType = productType }

        fun a() = m0_2(productType)
    }
}

/** Billing-flow parameters: the products, the order number and the account token. */
class v_2(val products: List<b>, val orderNo: String?, val accountToken: String) {
    companion object {
        fun a() = Builder()
    }

    class Builder {
        private var products = listOf<b>()
        private var orderNo: String? = null
        private var accountToken = ""

        fun d(products: List<b>) = apply { this.products = products }

        fun c(orderNo: String?) = apply { this.orderNo = orderNo }

        fun b(accountToken: String) = apply { this.accountToken = accountToken }

        fun a() = v_2(products, orderNo, accountToken)
    }

    class b(val productDetails: ProductDetails) {
        companion object {
            fun a() = Builder()
        }

        class Builder {
            private lateinit var productDetails: ProductDetails

            fun b(productDetails: ProductDetails) = apply { this.productDetails = productDetails }

            fun a() = v_2.b(productDetails)
        }
    }
}

/** The billing client. */
class g_2(private val listener: j0_2) {
    companion object {
        fun g(context: Context) = Builder()

        /** What the store hands back for a billing flow: the stand-in's own answer is no purchase. */
        var store: (v_2) -> List<Purchase>? = { null }
    }

    class Builder {
        private var listener = j0_2 { _, _ -> }

        fun d(listener: j0_2) = apply { this.listener = listener }

        /** Pending purchases are always enabled here. */
        fun b() = this

        fun a() = g_2(listener)
    }

    private var ready = false

    fun n(stateListener: u_2) {
        ready = true
        stateListener.onBillingSetupFinished(w_2(0))
    }

    fun e() = ready

    fun h(params: k0_2, listener: (w_2, List<ProductDetails>) -> Unit) {
        listener(w_2(0), params.products.map { ProductDetails(it.productId, it.productType) })
    }

    fun f(activity: Activity, params: v_2): w_2 {
        val purchases = store(params)
        listener.a(w_2(if (purchases == null) 1 else 0), purchases)
        return w_2(0)
    }

    fun k(params: m0_2, listener: (w_2, List<Purchase>) -> Unit) {
        listener(w_2(0), emptyList())
    }

    fun b(params: x_2, listener: y_2) {
        listener.a(w_2(0), params.purchaseToken)
    }
}
