/*
 * Shows a three-column grid of packages loaded from the server and runs an in-app purchase for the
 * one selected. onCreate builds the views and requests the package list; its success fills
 * packageItems, preselects index 0 and calls initGooglePlay, whose setup callback replays existing
 * "inapp" purchases through handlePurchase. Pressing the commit button asks the server for an
 * order via getOrderNo, keeps it in orderInfo, looks up the product and starts the billing flow.
 * Purchase results reach handlePurchase, which posts the purchase token to orderInfo.verifyUrl; on
 * success doLogin stores the new expiretime and vip and finishes with RESULT_OK.
 */
package com.github.shadowsocks

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.g_2
import com.android.billingclient.api.j0_2
import com.android.billingclient.api.k0_2
import com.android.billingclient.api.m0_2
import com.android.billingclient.api.u_2
import com.android.billingclient.api.v_2
import com.android.billingclient.api.w_2
import com.android.billingclient.api.x_2
import com.android.billingclient.api.y_2
import com.github.shadowsocks.fragment.adapter.PackageAdapter
import com.github.shadowsocks.fragment.net.NetResult
import com.github.shadowsocks.fragment.net.SimpleResult
import com.github.shadowsocks.fragment.net.UrlConfig
import com.github.shadowsocks.fragment.net.callback.DialogCallback
import com.github.shadowsocks.fragment.net.callback.JsonCallback
import com.github.shadowsocks.fragment.net.model.OrderInfo
import com.github.shadowsocks.fragment.net.model.PackageInfo
import com.github.shadowsocks.fragment.net.model.Token
import com.github.shadowsocks.utils.SPUtils
import com.lzy.okgo.model.HttpParams

import com.lzy.okgo.model.Response

import timber.log.Timber

class SubscribeActivity : AppCompatActivity() {

    companion object {
        /**
         * Lives in the companion object, so it is shared by every instance and keeps its value
         * after this activity is gone; -1 makes onCommit do nothing.
         */
        var selectedIndex:Int = -1 //选中套餐index,默认未选中
    }

    lateinit var myAdapter: PackageAdapter
    /**
     * Lazy, so the manager is created on first use in initView, once the activity exists as its
     * context.
     */
    private  val layoutManager by lazy { GridLayoutManager(this, 3) }//一行显示3个内容
    lateinit var btCommit:Button
    lateinit var ryl_view:RecyclerView
    /**
     * Assigned only in initGooglePlay, which runs after the package list arrives, so
     * queryPurchases and queryPurchasesAsync rely on that order.
     */
    private lateinit var billingClient:g_2
    /**
     * Set in queryPurchases before the billing flow starts and cleared in the verify request's
     * onFinish; while it is null, handlePurchase skips the server verification step.
     */
    var orderInfo: OrderInfo?=null
    /**
     * The same list object is handed to PackageAdapter, so it is cleared and refilled in place and
     * the adapter sees new data after notifyDataSetChanged.
     */
    val packageItems = ArrayList<PackageInfo>()

    /**
     * 登录
     */
    public fun doLogin() {
        // No fields are added, so the request body carries only what OkGo or JsonCallback add
        // themselves.
        val params = HttpParams()
        var  getTokenRequest = com.lzy.okgo.OkGo.post<NetResult<Token>>(UrlConfig.getBaseUrl()+"/v1/getUserInfo")
            .tag(this)
            .params(params)
        getTokenRequest.execute(object :JsonCallback<NetResult<Token>>(){

            override fun onError(response: Response<NetResult<Token>>?) {
                super.onError(response)
                // Shows the text after the first "@" in the exception message, e.g. "500@Server
                // busy" gives "Server busy"; a message with no "@" yields an empty toast.
                Toast.makeText(this@SubscribeActivity,response?.exception?.message?.split("@")?.getOrNull(1) ?: "",Toast.LENGTH_SHORT).show()
            }

            override fun onSuccess(response: Response<NetResult<Token>>?) {
                // Null values are stored when the body or data is missing; setResult then tells
                // the caller the purchase went through before this screen closes.
                SPUtils.getInstance().apply ("expiretime",response?.body()?.data?.expiretime)//过期时间
                SPUtils.getInstance().apply ("vip",response?.body()?.data?.vip)//VIP
                setResult(RESULT_OK)
                finish()
            }

        })
    }

    /**
     * Passed to the client builder in initGooglePlay; each purchase goes to handlePurchase only
     * when the result code is 0 and the list is not null.
     */
    private val purchasesUpdatedListener = j0_2 { billingResult, purchases ->
        if (billingResult.b() ==  0 && purchases != null) {
            for (purchase in purchases) {
                handlePurchase(purchase)
            }
        }
    }

    /**
     * Builds params from purchase.b() and hands them, with a callback, to billingClient.b.
     * Purchases replayed at startup arrive while orderInfo is still null, so their callback skips
     * the server step.
     */
    private fun handlePurchase(purchase: Purchase) {
        //确认购买
        val acknowledgePurchaseParams = x_2.b()
            .b(purchase.b())
        val listener by lazy {
            y_2 { billingResult, purchaseToken ->
                if (billingResult.b() ==  0 && orderInfo!=null) {

                    // Posted to the main looper so the request and its toasts start on the main
                    // thread, whatever thread runs the billing callback.
                    Handler(Looper.getMainLooper()).post(Runnable {
                        val params = HttpParams()
                        params.put("platform","android")
                        params.put("orderNo", orderInfo?.orderNo)
                        // The same purchase.b() value used in the billing params is sent as
                        // purchaseToken, next to the order number from getOrderNo.
                        params.put("purchaseToken",purchase.b())
                        var  getTokenRequest = com.lzy.okgo.OkGo.post< NetResult<SimpleResult>>(orderInfo?.verifyUrl)
                            .tag(this)
                            .params(params)
                        getTokenRequest.execute(object :JsonCallback<NetResult<SimpleResult>>(){
                            override fun onFinish() {
                                super.onFinish()
                                // Runs after both success and error, so a later callback for this
                                // order does not verify again; a new purchase needs a fresh order
                                // from queryPurchases.
                                orderInfo=null
                            }
                            override fun onError(response: Response<NetResult<SimpleResult>>?) {
                                super.onError(response)
                                Toast.makeText(this@SubscribeActivity,response?.exception?.message?.split("@")?.getOrNull(1) ?: "",Toast.LENGTH_SHORT).show()
                            }

                            override fun onSuccess(response: Response<NetResult<SimpleResult>>?) {
                                // The order is accepted, so user state is fetched again and the
                                // screen closes from doLogin.
                                doLogin()
                            }
                        })
                    })


                }
            }
        }
        billingClient.b(acknowledgePurchaseParams.a(),listener)

    }

    private fun initGooglePlay(){
        billingClient = g_2.g(this)
            .d(purchasesUpdatedListener)
            .b()
            .a()
        billingClient.n(object : u_2 {
            override fun onBillingSetupFinished(billingResult: w_2) {
                Timber.i("sj------------onBillingSetupFinished",billingResult.toString())
                if (billingResult.b() ==  0) {
                    Timber.i("billingClient connected")
                    queryPurchasesAsync()
                }
            }
            // A lost connection is not retried; later calls fall back on the billingClient.e()
            // checks.
            override fun onBillingServiceDisconnected() {
            }
        })
    }

    private fun initView(){

        ryl_view=findViewById(R.id.ryl_view) as RecyclerView

        ryl_view.setLayoutManager(layoutManager)

        myAdapter = PackageAdapter(this, packageItems)
        ryl_view.setAdapter(myAdapter)
        // Clicking the current selection does nothing; any other click stores the new index and
        // redraws the whole grid.
        myAdapter.onItemClick = { view, index ->
            if (index != selectedIndex) {
                selectedIndex = index
                myAdapter.notifyDataSetChanged()
            }
        }
//这里增加判断处理
        val isTeam: Boolean = SPUtils.getInstance().getSharedPreference("isTeam",false) as Boolean
        btCommit= findViewById(R.id.btCommit) as Button
        btCommit.setEnabled(!isTeam)
        btCommit.setOnClickListener{
            onCommit()
        }
    }

    private fun onCommit(){
        if (selectedIndex == -1) {
            return
        }
        // The package id is used both as the server packageid and as the product id queried from
        // billing.
        val packageInfo = packageItems.get(selectedIndex)
        var packageid = packageInfo.packageid
        queryPurchases(packageid)
    }
    
    /**
     * 请求套餐包列表
     */
    private fun queryPackageList(){
        val params = HttpParams()
        params.put("platform","android")
        var  getTokenRequest = com.lzy.okgo.OkGo.post<NetResult<List<PackageInfo>>>(UrlConfig.getBaseUrl()+"/v1/getPackageList")
            .tag(this)
            .params(params)
        // Unlike the other error handlers, this onError does not call super before showing the
        // toast.
        getTokenRequest.execute(object :DialogCallback<NetResult<List<PackageInfo>>>(this@SubscribeActivity){

            override fun onError(response: Response<NetResult<List<PackageInfo>>>?) {
                Toast.makeText(this@SubscribeActivity,response?.exception?.message?.split("@")?.getOrNull(1) ?: "",Toast.LENGTH_SHORT).show()
            }
            

            override fun onSuccess(response: Response<NetResult<List<PackageInfo>>>?) {
                if (response == null) {
                    return
                }
                val data = response?.body()?.data
                if (data == null) {
                    return
                }
                packageItems.clear()
                packageItems.addAll(data)
                // An empty list leaves selectedIndex at whatever value it already had.
                if (packageItems.size>0) {
                    selectedIndex = 0
                }
                myAdapter.notifyDataSetChanged()
                // Billing is set up only after the list loads, and each successful load builds a
                // new client.
                initGooglePlay()
            }

        })
    }


    /**
     * 请求订单号
     */
    private fun queryPurchases(productId:String){
        val params = HttpParams()
        params.put("platform","android")
        params.put("packageid",productId)
        var  getTokenRequest = com.lzy.okgo.OkGo.post<NetResult<OrderInfo>>(UrlConfig.getBaseUrl()+"/v1/getOrderNo")
            .tag(this)
            .params(params)
        getTokenRequest.execute(object :DialogCallback<NetResult<OrderInfo>>(this@SubscribeActivity){

            override fun onError(response: Response<NetResult<OrderInfo>>?) {
                super.onError(response)
                Toast.makeText(this@SubscribeActivity,response?.exception?.message?.split("@")?.getOrNull(1) ?: "",Toast.LENGTH_SHORT).show()
            }

            override fun onSuccess(response: Response<NetResult<OrderInfo>>?) {
                var result = response?.body()?.data
                // Stored before billing starts so the purchase callback can send orderNo to
                // verifyUrl; it is null when the response has no data.
                orderInfo = result
                val productList = ArrayList<k0_2.b>()
                // One product of type "inapp" whose id is the selected packageid.
                val p = k0_2.b.a()
                    .b(productId)
                    .c("inapp")
                    .a()
                productList.add(p)
                val queryProductDetailsParams: k0_2 =
                    k0_2.a().b(productList)
                        .a()
                if (billingClient.e()) {
                    billingClient.h(
                        queryProductDetailsParams
                    ) { billingResult, productDetailsList -> // check billingResult
                        // process returned productDetailsList
                        Timber.i("billingResult responseCode:"+billingResult.b())
                        if (billingResult.b() ==
                            0
                        ) {
                            if(productDetailsList.size>0){
                                //发起订阅
                                val productDetail =  productDetailsList.get(0)
                                val productDetailsParamsList = ArrayList<v_2.b>()
                                productDetailsParamsList.add(
                                    v_2.b.a()
                                        // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                        .b(productDetail)
                                        .a()
                                )
                                // The stored token, empty by default, goes into the flow params
                                // along with the order number.
                                var token = SPUtils.getInstance().getSharedPreference("token","") as String
                                val billingFlowParams: v_2 =
                                    v_2.a()
                                        .d(productDetailsParamsList)
                                        .c(result!!.orderNo)
                                        .b(token)
                                        .a()

                                // Launch the billing flow
                                billingClient.f(
                                    this@SubscribeActivity,
                                    billingFlowParams
                                )
                            }else{
                                Toast.makeText(this@SubscribeActivity,"product not exist",Toast.LENGTH_SHORT).show()
                            }
                        }else {
                            // ...启动BillingClient失败
                            Toast.makeText(this@SubscribeActivity,"Launch Billing Client Failed",Toast.LENGTH_SHORT).show()
                        }
                    }
                }else{
                    //BillingClient is not ready
                    Toast.makeText(this@SubscribeActivity,"BillingClient is not ready",Toast.LENGTH_SHORT).show()
                }

            }

        })
    }

    /**
     * Does nothing until billingClient.e() is true; otherwise asks for "inapp" purchases and sends
     * each one to handlePurchase when the result code is 0.
     */
    private fun queryPurchasesAsync() {
        if (!billingClient.e()) {
            return
        }
        val params: m0_2 =
            m0_2.a().b("inapp").a()
        billingClient.k(
            params
        ) { billingResult, purchases ->
            if (billingResult.b() ==
                0
            ) {
                if(purchases.size>0){
                    for (purchase in purchases) {
                        handlePurchase(purchase)
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscribe)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // initView must run first, because queryPackageList's success calls
        // myAdapter.notifyDataSetChanged.
        initView()
        queryPackageList()

    }


    override fun onSupportNavigateUp(): Boolean {
        // If the default up navigation is not handled, the activity just closes, and the event is
        // always reported as consumed.
        if (!super.onSupportNavigateUp()) finish()
        return true
    }
}
