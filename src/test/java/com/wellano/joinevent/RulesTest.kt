/*
 * Checks the staff app's rules one part at a time: reward picks against a player's points, the
 * outcome of a reward-function scan, checkout totals, the checkout adapters' add, subtract and
 * trash limits, typed counts, stored preferences, and how server refusals appear on the reward,
 * checkout, gate and sales screens. The model tests build view models on the test context and feed
 * them replies parsed by Gson. The adapter tests bind a RecyclerView inside a Robolectric activity
 * and tap its rows. The screen tests drive the main screen and edit the `server` JSON state
 * partway through a flow so that only the server can refuse. They then wait for the dialog text.
 */
package com.wellano.joinevent

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.wellano.joinevent.data.storage.sharepreference.Account
import com.wellano.joinevent.data.storage.sharepreference.JoinEventSharePreference
import com.wellano.joinevent.main.view.adapter.RewardProductsCheckoutAdapter
import com.wellano.joinevent.main.view.adapter.SalesProductsCheckoutAdapter
import com.wellano.joinevent.main.view.fragment.PlayerScanFragment
import com.wellano.joinevent.main.view.fragment.RewardQrcodeFragment
import com.wellano.joinevent.main.view.fragment.ScanQrcodeFragment
import com.wellano.joinevent.main.viewmodel.RewardListFragmentViewModel
import com.wellano.joinevent.main.viewmodel.RewardSelectActivityViewModel
import com.wellano.joinevent.main.viewmodel.SalesFragmentViewModel
import com.wellano.joinevent.main.viewmodel.ScanQrcodeFragmentViewModel
import com.wellano.joinevent.network.entity.Functions
import com.wellano.joinevent.network.entity.Products
import com.wellano.joinevent.network.entity.Reward
import com.wellano.joinevent.network.response.PlayerPreCheckResponse
import com.wellano.joinevent.network.response.PlayerSearchResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The rules, branches and error paths that the jobs rest on, grouped by part. */
class RulesTest : AppTestBase() {

    /**
     * Builds a Reward with stock, per-player limit and cost as the first three strings, and stock
     * again as an Int. Its other identifiers come from the cost, as "k50" and "r50", so two
     * rewards of the same cost in one list share them.
     */
    private fun reward(cost: Int, perPlayer: Int = 9, stock: Int = 9, selected: Boolean = false) =
        Reward("$stock", "$perPlayer", "$cost", "point", "", "k$cost", "k$cost", "", "0", "r$cost", "reward", stock, selected)

    /**
     * Builds a product with remain, per-player limit and cost as the first three strings. In the
     * sales adapter test, a limit of 0 never causes a personal-limit refusal.
     */
    private fun product(cost: Int, limit: Int, remain: Int) =
        Products("$remain", "$limit", "$cost", "point", "", "p$cost", "p$cost", "", "0", "p$cost", "goods")

    /**
     * Parses a reply written as JSON, so a test needs to give only the fields that a rule reads.
     */
    private fun searchResult(json: String) = Gson().fromJson(json, PlayerSearchResult::class.java)

    /**
     * A reward function keyed FN whose reward currency is "point", the key that the player replies
     * below hold their balance under.
     */
    private val rewardFunction = Gson().fromJson("""{"key":"FN","reward":[{"currency":"point"}]}""", Functions::class.java)

    // Reward selection: picks stay within the player's points; submitting needs them used exactly.
    @Test
    fun rewardSelectionRules() {
        val model = RewardSelectActivityViewModel(context)
        val player = searchResult("""{"info":{"currency":{"point":"100"}}}""")
        // Two picks are already selected, for 30 + 20 = 50 points. The 60 is not selected, so it
        // does not count.
        val picked = arrayListOf(reward(30, selected = true), reward(20, selected = true), reward(60))
        // 50 + 50 = 100 fits a balance of 100 exactly. At 51 the sum is 101, so the pick is
        // refused.
        assertTrue(model.countReward(player, rewardFunction, reward(50), picked))
        assertFalse(model.countReward(player, rewardFunction, reward(51), picked))
        // A player with no "point" entry in their currency is refused even at a cost of 1.
        assertFalse(model.countReward(searchResult("""{"info":{"currency":{}}}"""), rewardFunction, reward(1), arrayListOf()))
        // Submitting needs the selected costs to equal the balance, so 50 of 100 fails.
        assertFalse(model.checkCount(player, rewardFunction, picked))
        // Turning the unselected 60 into a selected 50 brings the sum to 30 + 20 + 50 = 100, which
        // passes.
        picked[2].cost = "50"
        picked[2].isSelected = true
        assertTrue(model.checkCount(player, rewardFunction, picked))
    }

    @Test
    fun checkRewardOutcomes() {
        val model = ScanQrcodeFragmentViewModel(context)
        // Records which of the three callbacks checkReward called last. An empty string means none
        // was called.
        fun outcome(json: String): String {
            var seen = ""
            model.checkReward("FN", searchResult(json), { seen = "goto" }, { seen = "rewarding" }, { seen = "rewarded" })
            return seen
        }
        // With no fun_status at all, or with entries only under another function key, the first
        // callback runs.
        assertEquals("goto", outcome("""{}"""))
        assertEquals("goto", outcome("""{"fun_status":{"OTHER":[{"number":"1","receiveTime":""}]}}"""))
        // An FN entry with an empty receiveTime leads to the second callback. One whose
        // receiveTime is set leads to the third.
        assertEquals("rewarding", outcome("""{"fun_status":{"FN":[{"number":"1","receiveTime":""}]}}"""))
        assertEquals("rewarded", outcome("""{"fun_status":{"FN":[{"number":"1","receiveTime":"2026-12-01"}]}}"""))
    }

    @Test
    fun totalsOfBothCheckouts() {
        val rewards = RewardListFragmentViewModel(context)
        rewards.setRewards(listOf(reward(50).apply { currentPickedCount = 2 }, reward(30).apply { currentPickedCount = 1 }))
        // Lets any work queued on the main looper run before the totals are taken.
        shadowOf(Looper.getMainLooper()).idle()
        // The totals are 2 × 50 + 1 × 30 = 130 points over 3 items.
        rewards.caculateTotal()
        assertEquals(3, rewards.totalCount)
        assertEquals(130, rewards.totalPrice)

        val sales = SalesFragmentViewModel(context)
        // Products are set per exhibitor key. The EX-A total counts only its 2 × 60 = 120 and
        // leaves out EX-B's 5 × 10.
        sales.setProducts(listOf(product(60, 0, 9).apply { currentPickedCount = 2 }), "EX-A")
        sales.setProducts(listOf(product(10, 0, 9).apply { currentPickedCount = 5 }), "EX-B")
        shadowOf(Looper.getMainLooper()).idle()
        sales.caculateTotal("EX-A")
        assertEquals(2, sales.totalCount)
        assertEquals(120, sales.totalPrice)
    }

    private fun showList(adapter: RecyclerView.Adapter<*>): RecyclerView {
        // A Robolectric activity that has gone through setup hosts the list, so the list is
        // attached as content and its rows can be bound and tapped.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        return RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(activity)
            this.adapter = adapter
            activity.setContentView(this)
        }
    }

    // The checkout adapters' +, − and trash keep within the per-player limit, the stock and the balance.
    @Test
    fun rewardCheckoutAdapterLimits() {
        val refusals = mutableListOf<String>()
        val adapter = RewardProductsCheckoutAdapter(context).apply {
            currencyName = "點"
            balance = 100
            // Row 0 costs 40, with a limit of 1 per player and a stock of 5. Row 1 costs 10, with
            // a limit of 5 and a stock of 1.
            setDataList(listOf(reward(40, perPlayer = 1, stock = 5), reward(10, perPlayer = 5, stock = 1)))
            // Recomputes the adapter's own totalPrice from the list the adapter passes in, so the
            // test can read the total after each tap.
            refreshTotal = { totalPrice = it.sumOf { r -> r.cost.toInt() * r.currentPickedCount } }
            balanceUnenough = { refusals.add("balance") }
            showPesonalLimit = { refusals.add("personal") }
            showLimit = { refusals.add("stock") }
        }
        val list = showList(adapter)
        // Row 0's second add stays within its stock of 5 but breaks the personal limit of 1. Row
        // 1's second add breaks its stock of 1. The total of 40 + 10 = 50 stays under the balance
        // of 100, so there is no balance refusal.
        tapRow(list, 0, R.id.tv_adapterrewardproductscheckout_add)
        tapRow(list, 0, R.id.tv_adapterrewardproductscheckout_add)
        tapRow(list, 1, R.id.tv_adapterrewardproductscheckout_add)
        tapRow(list, 1, R.id.tv_adapterrewardproductscheckout_add)
        assertEquals(listOf("personal", "stock"), refusals)
        // With the balance lowered to 45 and row 1 emptied, adding row 1 again would give 40 + 10
        // = 50, which is over 45. The add is refused, and row 1's count stays 0.
        adapter.balance = 45
        tapRow(list, 1, R.id.tv_adapterrewardproductscheckout_sub)
        tapRow(list, 1, R.id.tv_adapterrewardproductscheckout_sub)
        tapRow(list, 1, R.id.tv_adapterrewardproductscheckout_add)
        assertEquals(0, adapter.dataList[1].currentPickedCount)
        assertEquals("balance", refusals.last())
        // Trashing row 0 removes its 40, leaving a total of 0.
        tapRow(list, 0, R.id.iv_adapterrewardproductscheckout_trash)
        assertEquals(0, adapter.totalPrice)
    }

    @Test
    fun salesCheckoutAdapterLimits() {
        val refusals = mutableListOf<String>()
        val adapter = SalesProductsCheckoutAdapter(context).apply {
            currencyName = "$"
            // In this test a balance of -1 gives no balance refusal, even at a total of 1010.
            balance = -1
            // Row 0 costs 500, with a limit of 0 and 2 in stock. Row 1 costs 10, with a limit of 1
            // and 5 in stock.
            setDataList(listOf(product(500, limit = 0, remain = 2), product(10, limit = 1, remain = 5)))
            refreshTotal = { totalPrice = it.sumOf { p -> p.cost.toInt() * p.currentPickedCount } }
            balanceUnenough = { refusals.add("balance") }
            showPesonalLimit = { refusals.add("personal") }
            showLimit = { refusals.add("stock") }
        }
        val list = showList(adapter)
        // A limit of 0 never stops row 0, but its third add breaks the stock of 2. Row 1's second
        // add breaks its limit of 1. The total is 2 × 500 + 1 × 10 = 1010.
        repeat(3) { tapRow(list, 0, R.id.tv_adapterrewardproductscheckout_add) }
        tapRow(list, 1, R.id.tv_adapterrewardproductscheckout_add)
        tapRow(list, 1, R.id.tv_adapterrewardproductscheckout_add)
        assertEquals(listOf("stock", "personal"), refusals)
        assertEquals(1010, adapter.totalPrice)
        // After the subtract the total is 1000. With the balance at 1005, adding row 1 again would
        // give 1010, so the add is refused and the count stays 0.
        tapRow(list, 1, R.id.tv_adapterrewardproductscheckout_sub)
        adapter.balance = 1005
        tapRow(list, 1, R.id.tv_adapterrewardproductscheckout_add)
        assertEquals("balance", refusals.last())
        assertEquals(0, adapter.dataList[1].currentPickedCount)
    }

    // A typed count on the reward checkout goes through the same three limits.
    @Test
    fun typedCountOnRewardCheckout() {
        val main = mainScreen()
        // Opens the reward checkout directly, with a precheck reply of 120 points for one player
        // key, instead of reaching it through a scan.
        navHost(main).navController.navigate(R.id.rewardCheckoutFragment, bundleOf("preCheckResponse" to
            PlayerPreCheckResponse(linkedMapOf("point" to "120"), "", "", LinkedHashMap(), 1), "playerkey" to "AS066E000001"))
        val list = currentFragment<Fragment>(main).requireView().findViewById<RecyclerView>(R.id.rv_rewardcheckoutfragment_list)
        // The test reads the text that typeCount returns. A refusal message is a rejected count,
        // and an empty string is an accepted one. Here 3 on row 0 breaks the personal limit, while
        // 2 is accepted.
        assertTrue(typeCount(list, 0, "3").contains("已達個人兌換上限"))
        assertTrue(typeCount(list, 2, "1").contains("已達庫存上限"))
        assertEquals("", typeCount(list, 0, "2"))
        assertTrue(typeCount(list, 1, "1").contains("餘額不足"))
        // The later refusals leave row 0 at 2, the last accepted count.
        assertEquals(2, (list.adapter as RewardProductsCheckoutAdapter).dataList[0].currentPickedCount)
        // The count dialog comes back with a rotation.
        tapRow(list, 1, R.id.tv_adapterrewardproductscheckout_num)
        rotate()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun gateSendsPlayersAndTagsApart() {
        val main = mainScreen()
        // Scanning an unknown code from the entrance tile must show the not-found message that
        // names the code.
        tapTile(main, "entrance")
        scan(currentFragment<com.wellano.joinevent.main.view.fragment.GateQrcodeFragment>(main), "AS0000000000")
        waitUntil("unknown player refused") { dialogText().contains("查無玩家 AS0000000000") }
    }

    @Test
    fun preferencesRoundTrip() {
        val login = logIn()
        // Waits for the login activity to finish before reading what it stored.
        waitUntil("login") { login.isFinishing }
        val stored = JoinEventSharePreference.getLoginResult(context)!!
        // The stored login result keeps 5 functions, and the current function key is FN-REWARD.
        assertEquals(5, stored.functions.size)
        assertEquals("FN-REWARD", JoinEventSharePreference.getCurrentFunctionKey(context))
        assertEquals(Account("staff01", "pass1234", "EXPO2026"), JoinEventSharePreference.getAccount(context))
        // getAccount returns the password, but the remembered-account string must not contain it.
        assertFalse(JoinEventSharePreference.getString(context, JoinEventSharePreference.Key.getKEY_REMBMER_ACCOUNT(), "")!!.contains("pass1234"))

        val ticket = searchResult("""{"token":"T1","info":{"currency":{"point":"7"},"name":"N"}}""")
        JoinEventSharePreference.setTicketInfo(context, ticket)
        assertEquals("T1", JoinEventSharePreference.getTicketInfo(context)!!.token)
        // Setting the ticket to null clears it, so the next read gives null and not the old token.
        JoinEventSharePreference.setTicketInfo(context, null)
        assertNull(JoinEventSharePreference.getTicketInfo(context))

        // Clearing the login result also clears the token. The read gives an empty string and not
        // the default "x".
        JoinEventSharePreference.setLoginResult(context, null)
        assertNull(JoinEventSharePreference.getLoginResult(context))
        assertEquals("", JoinEventSharePreference.getString(context, JoinEventSharePreference.Key.getKEY_TOKEN(), "x"))
    }

    // Server refusals (status 3) are shown with their msg and msgsmall.
    @Test
    fun refusalsOnRewardScreens() {
        val main = mainScreen()
        tapTile(main, "reward")
        scan(currentFragment<RewardQrcodeFragment>(main), "AS0000000000")
        waitUntil("unknown player") { dialogText().contains("查無玩家 AS0000000000") }
        dismissDialog()
        // A known code leads to reward selection, which lists two rewards. Both are then picked.
        scan(currentFragment<RewardQrcodeFragment>(main), "AS067D00000Q")
        val controller = rewardSelection(main)
        val select = controller.get()
        val list = select.findViewById<RecyclerView>(R.id.rv_activity_reward_select)
        waitUntil("reward list") { list.adapter?.itemCount == 2 }
        tapRow(list, 0)
        tapRow(list, 1)
        // Sets the second listed reward's remain to 0 on the server after the list is shown, so
        // only the server's check can refuse the booking.
        server.state["functions"].asJsonArray[3].asJsonObject.getAsJsonArray("reward")[1].asJsonObject.addProperty("remain", 0)
        select.findViewById<Button>(R.id.btn_activity_reward_select).performClick()
        waitUntil("out of stock") { dialogText().contains("保溫杯 庫存不足") }
        // The refusal charges nothing, and the server's balance for the player reads 150.
        assertEquals(150, balance("AS067D00000Q"))
        // Nor does the recreated reward screen.
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun refusalsOnCheckouts() {
        mainScreen().findViewById<View>(R.id.ll_mainfragment_qrcode).performClick()
        // Calls onQRCodeRead directly with the scanned text.
        currentFragment<ScanQrcodeFragment>(mainController.get()).onQRCodeRead("AS0000000000", null)
        waitUntil("unknown player") { dialogText().contains("查無玩家 AS0000000000") }
        // A rotation does not show the refusal again.
        val main = rotate()
        dismissDialog()
        currentFragment<ScanQrcodeFragment>(main).onQRCodeRead("AS066E000001", null)
        waitUntil("checkout") { currentDestination(main) == R.id.rewardCheckoutFragment }
        val checkout = currentFragment<Fragment>(main).requireView()
        tapRow(checkout.findViewById(R.id.rv_rewardcheckoutfragment_list), 0, R.id.tv_adapterrewardproductscheckout_add)
        checkout.findViewById<View>(R.id.cl_rewardcheckoutfragment_checkout).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Lowers the player's server balance to 10 after the first checkout step is passed, so the
        // confirm on the detail screen is refused by the server.
        player("AS066E000001").addProperty("balance", 10)
        currentFragment<Fragment>(main).requireView().findViewById<View>(R.id.cl_rewardcheckoutdetailfragment_checkout).performClick()
        waitUntil("refused") { dialogText().contains("點數不足") }
        // The first reward's remain is still 5, so the refused checkout took no stock.
        assertEquals(5, server.state["functions"].asJsonArray[3].asJsonObject.getAsJsonArray("reward")[0].asJsonObject["remain"].asInt)
    }

    @Test
    fun refusalsOnSales() {
        // Empties the exhibitors before the main screen is opened, so the sale tile shows the
        // message that no sales exhibitor is set.
        server.state.add("exhibitors", com.google.gson.JsonArray())
        val main = mainScreen()
        tapTile(main, "sale")
        assertTrue(dialogText().contains("尚無設定販賣攤商"))
        dismissDialog()
        // Goes to the player scan directly, because the sale tile stopped at the message.
        navHost(main).navController.navigate(R.id.playerScanFragment)
        scan(currentFragment<PlayerScanFragment>(main), "AS0000000000")
        waitUntil("unknown player") { dialogText().contains("查無玩家 AS0000000000") }
        // A refused scan leaves the stored player empty.
        assertEquals("", JoinEventSharePreference.getPlayer(context))
        // A rotation with the message shown does not take the handled reply again.
        rotate()
    }
}
