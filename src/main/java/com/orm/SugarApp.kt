/*
 * Sets up the application process at startup. It initializes MMKV storage and gives the
 * application context to the two data manager singletons. It then chooses the server URL and the
 * product and user modes from manifest meta-data and saved preferences, publishes itself through a
 * static reference and opens a Database. Both sugarContext and database are assigned only in
 * onCreate, so anything that reads them before the application is created sees null. onTerminate
 * closes the database handle if one was opened.
 */
package com.orm

import android.app.Application

import com.zalrevio.common.MySoftCommonDataManager
import com.zalrevio.common.http.Constant
import com.zalrevio.common.util.Constants
import com.zalrevio.common.util.LogUtil
import com.zalrevio.common.util.SpfUtil
import com.zalrevio.mobileplatform.MySoftDataManager
import com.zalrevio.mobileplatform.workbench.util.MyAppUtil
import com.tencent.mmkv.MMKV

import java.lang.reflect.Constructor
import java.lang.reflect.Field
import java.lang.reflect.Method

open abstract class SugarApp : Application() {
    /**
     * Created in onCreate as the last step before the reflection calls, and writable only from
     * inside this class.
     */
    var database: Database? = null
        private set

    override fun onCreate() {
        super.onCreate()
        MMKV.initialize(this)
        MySoftDataManager.getInstance().setContext(applicationContext)
        MySoftCommonDataManager.getInstance().setContext(applicationContext)
        // Runs before sugarContext and database are assigned, so the configuration code cannot
        // rely on either of them.
        initAppConfig()
        sugarContext = this
        database = Database(this)
        closeAndroidPDialog()
    }

    override fun onTerminate() {
        val database = this.database
        // The Database and the handle returned by getDB may each be null, so close runs only when
        // both exist.
        if (database != null) {
            val db = database.getDB()
            if (db != null) {
                db.close()
            }
        }
        super.onTerminate()
    }

    /**
     * Uses reflection to mark the current ActivityThread's hidden API warning as already shown.
     * Each block has its own try, so a missing class or member, or a failed access, is only
     * printed and startup continues.
     */
    private fun closeAndroidPDialog() {
        try {
            var aClass = Class.forName("android.content.pm.PackageParser\$Package")
            val declaredConstructor: Constructor<*> = aClass.getDeclaredConstructor(String::class.java)
            declaredConstructor.isAccessible = true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            val aClass = Class.forName("android.app.ActivityThread")
            val declaredMethod: Method = aClass.getDeclaredMethod("currentActivityThread")
            declaredMethod.setAccessible(true)
            val activityThread: Any? = declaredMethod.invoke(null)
            val mHiddenApiWarningShown: Field = aClass.getDeclaredField("mHiddenApiWarningShown")
            mHiddenApiWarningShown.isAccessible = true
            mHiddenApiWarningShown.setBoolean(activityThread, true)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    private fun initAppConfig() {
        // Reads three int meta-data values with the defaults 1, 0 and 1. IS_FLASH_SHOW is only
        // logged.
        val productMode: Int = MyAppUtil.getMetaDataInt(applicationContext, "PRODUCT_MODE", 1)
        val flashShow: Int = MyAppUtil.getMetaDataInt(applicationContext, "IS_FLASH_SHOW", 0)
        val userMode: Int = MyAppUtil.getMetaDataInt(applicationContext, "USER_MODE", 1)
        LogUtil.i(this.javaClass, "Print Product Config: ")
        LogUtil.i(this.javaClass, "PRODUCT_MODE: $productMode")
        LogUtil.i(this.javaClass, "IS_FLASH_SHOW: $flashShow")
        LogUtil.i(this.javaClass, "userMode: $userMode")

        // Only PRODUCT mode fixes the production URL. QA mode and any other value use the
        // environment saved as last_login_environment, which defaults to QA and DEVELOP
        // respectively.
        if (productMode == Constants.PRODUCT_MODE.PRODUCT.value()) {
            MySoftDataManager.getInstance().setMySoftCloudUrl(Constant.SERVER_ADDRESS_V3_PROD)
            Constants.productMode = Constants.PRODUCT_MODE.PRODUCT
        } else if (productMode == Constants.PRODUCT_MODE.QA.value()) {
            // The stored value is cast with as Int, so a value of another type under this key
            // throws here.
            val lastLoginEnvironment = SpfUtil.getValue(
                "last_login_environment",
                Constants.PRODUCT_MODE.QA.value()
            ) as Int
            setProductMode(lastLoginEnvironment)
        } else {
            val lastLoginEnvironment = SpfUtil.getValue(
                "last_login_environment",
                Constants.PRODUCT_MODE.DEVELOP.value()
            ) as Int
            setProductMode(lastLoginEnvironment)

        }

        // Any user mode value that matches none of NORMAL, MONKEY, IDE or TESTIN falls through to
        // AUTO_TEST.
        if (userMode == Constants.USER_MODE.NORMAL.value()) {
            Constants.userMode = Constants.USER_MODE.NORMAL
        } else if (userMode == Constants.USER_MODE.MONKEY.value()) {
            Constants.userMode = Constants.USER_MODE.MONKEY
        } else if (userMode == Constants.USER_MODE.IDE.value()) {
            Constants.userMode = Constants.USER_MODE.IDE
        } else if (userMode == Constants.USER_MODE.TESTIN.value()) {
            Constants.userMode = Constants.USER_MODE.TESTIN
        } else {
            Constants.userMode = Constants.USER_MODE.AUTO_TEST
        }
    }

    /**
     * The QA value selects the QA URL and mode, and every other value, including PRODUCT, selects
     * DEV. For example, a manifest in QA mode with a saved DEVELOP value ends up on the DEV server
     * in DEVELOP mode.
     */
    private fun setProductMode(lastLoginEnvironment: Int) {
        MySoftDataManager.getInstance()
            .setMySoftCloudUrl(if (lastLoginEnvironment == Constants.PRODUCT_MODE.QA.value()) Constant.SERVER_ADDRESS_V3_QA else Constant.SERVER_ADDRESS_V3_DEV)
        Constants.productMode = if (lastLoginEnvironment == Constants.PRODUCT_MODE.QA.value()) Constants.PRODUCT_MODE.QA else Constants.PRODUCT_MODE.DEVELOP
    }

    companion object {
        /**
         * Set only in onCreate. JvmStatic lets Java code read it as a static member of SugarApp.
         */
        @JvmStatic
        var sugarContext: SugarApp? = null
            private set
    }
}
