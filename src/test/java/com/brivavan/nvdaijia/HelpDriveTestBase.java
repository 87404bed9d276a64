package com.brivavan.nvdaijia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.bumptech.glide.Glide;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.brivavan.nvdaijia.common.MyCommon;
import com.brivavan.nvdaijia.find.AddHelpDriveActivity;
import com.brivavan.nvdaijia.find.FindHelpDriveFemaleMaleActivity;
import com.brivavan.nvdaijia.find.SelectPositionActivity;
import com.brivavan.nvdaijia.find.WaitReceiptHelpDriveActivity;
import com.brivavan.nvdaijia.mine.helpDrive.HelpDriveOrderInfoActivity;
import com.brivavan.nvdaijia.mine.order.CustomerHelpDriveOrderActivity;
import com.brivavan.nvdaijia.mine.skill.SkillCenterActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import stubbackend.Store;

/** Drivers, places and orders seeded in the backend; the customer's help-drive screens reached from the launcher. */
public abstract class HelpDriveTestBase extends AppTestBase {

    protected Store.User customer;

    @Before
    public void seedCustomerAndPlaces() {
        customer = backend.addUser("custom01", "secret1", "小李");
        backend.store().addPlace("天安门", "北京市东城区长安街", 116.397455, 39.909187);
        backend.store().addPlace("北京西站", "北京市丰台区莲花池东路118号", 116.321242, 39.894777);
    }

    @After
    public void resetPayAndImages() {
        PayTask.paidForTests = false;
        Glide.tearDown();
    }

    /** A user whose help-drive application the backend holds as approved, with these fees. */
    protected Store.User driver(String id, String name, String gender, int startPrice, int freeKilometre, int addPrice, int mostPrice)
            throws Exception {
        Store.User u = backend.addUser(id, "secret1", name);
        u.gender = gender;
        u.isHelpDrive = 1;
        u.helpDrive = new JSONObject().put("auditStatus", 1).put("startPrice", startPrice)
                .put("freeKilometre", freeKilometre).put("addPrice", addPrice).put("mostPrice", mostPrice);
        return u;
    }

    /** An order of the customer's from 天安门 to 北京西站, as Order/AddHelpDrive leaves it, moved on to status. */
    protected Store.Order order(Store.User driver, int status) {
        Store.Order o = new Store.Order();
        o.orderCode = backend.store().newCode("O");
        o.type = "helpDrive";
        o.userCode = customer.userCode;
        o.serveUserCode = driver.userCode;
        o.status = status;
        o.createTime = "2024-05-01 09:30:00";
        o.lonStart = "116.397455";
        o.latStart = "39.909187";
        o.nameStart = "天安门";
        o.addressStart = "北京市东城区长安街";
        o.lonEnd = "116.321242";
        o.latEnd = "39.894777";
        o.nameEnd = "北京西站";
        o.addressEnd = "北京市丰台区莲花池东路118号";
        o.distance = 6703;
        o.price = 49;
        backend.store().orders.add(o);
        return o;
    }

    /** The customer logged in from the launcher, on the tabs. */
    protected BaseTabActivity tabs() throws InterruptedException {
        return tabsAs(customer);
    }

    /** Home tab › add (+) › 叫代驾. */
    protected AddHelpDriveActivity addHelpDriveFromHome() throws InterruptedException {
        BaseTabActivity tabs = tabs();
        tabs.findViewById(R.id.fragement_one).findViewById(R.id.rl_add).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.ll_add_help_drive).performClick();
        return follow(tabs, AddHelpDriveActivity.class);
    }

    /** Mine tab › 代驾订单 › the row of this order. */
    protected HelpDriveOrderInfoActivity openOrder(Store.Order order) throws InterruptedException {
        BaseTabActivity tabs = tabs();
        tap(tabs, R.id.four_layout);
        tabs.findViewById(R.id.fragement_four).findViewById(R.id.rl_customer_order).performClick();
        CustomerHelpDriveOrderActivity list = follow(tabs, CustomerHelpDriveOrderActivity.class);
        ListView lv = ((PullToRefreshListView) list.findViewById(R.id.pull_refresh_list)).getRefreshableView();
        idleUntil(() -> rowCount(lv) > 0, 5000);
        for (int i = 0; i < rowCount(lv); i++) {
            if (lv.getAdapter().getItem(lv.getHeaderViewsCount() + i).toString().contains(order.orderCode)) {
                row(lv, i).findViewById(R.id.ll_out).performClick();
            }
        }
        HelpDriveOrderInfoActivity info = follow(list, HelpDriveOrderInfoActivity.class);
        idleUntil(() -> text(info, R.id.tv_status).length() > 0, 5000);
        return info;
    }

    /** The start or end row › 选择地点: the one place found for key. */
    protected static void pickPlace(AddHelpDriveActivity add, int rowId, String key) throws InterruptedException {
        tap(add, rowId);
        SelectPositionActivity pick = follow(add, SelectPositionActivity.class);
        type(pick, R.id.et_key, key);
        ListView list = pick.findViewById(R.id.lv_main);
        idleUntil(() -> rowCount(list) == 1, 5000);
        row(list, 0).findViewById(R.id.ll_out).performClick();
        idleUntil(pick::isFinishing, 1000);
    }

    /** An order placed from Home's add menu with the first 女代驾 listed; returns the waiting screen. */
    protected WaitReceiptHelpDriveActivity placeOrder() throws InterruptedException {
        AddHelpDriveActivity add = addHelpDriveFromHome();
        pickPlace(add, R.id.rl_start, "天安门");
        pickPlace(add, R.id.rl_end, "北京西站");
        tap(add, R.id.rl_serve);
        FindHelpDriveFemaleMaleActivity pick = follow(add, FindHelpDriveFemaleMaleActivity.class);
        ListView list = pick.getSupportFragmentManager().findFragmentById(R.id.fragement_left).getView().findViewById(R.id.lv_main);
        idleUntil(() -> rowCount(list) > 0, 5000);
        row(list, 0).findViewById(R.id.ll_out).performClick();
        idleUntil(() -> text(add, R.id.tv_price).length() > 0, 5000);
        tap(add, R.id.btn_submit);
        idleUntil(add::isFinishing, 5000);
        return follow(add, WaitReceiptHelpDriveActivity.class);
    }

    /** The rows a list shows (its adapter's items, without the list's header and footer rows). */
    protected static int rowCount(ListView list) {
        return list.getAdapter() == null ? 0
                : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** Row i as the list's adapter builds it for the screen. */
    protected static View row(ListView list, int i) {
        return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static String text(android.app.Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Logs out whoever is in, as a logout does, and logs this user in from the launcher; the tabs. */
    protected static BaseTabActivity tabsAs(Store.User user) throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        MyCommon.clear_sp(app, "FrontUser");
        MyCommon.set_db_col_empty(app, MyCommon.db_tag);
        return follow(logIn(user.id, "secret1"), BaseTabActivity.class);
    }

    /** Mine › 技能, once User/InfoForSkill has answered. */
    protected static SkillCenterActivity skillCenter(BaseTabActivity tabs) throws InterruptedException {
        tap(tabs, R.id.four_layout);
        tabs.findViewById(R.id.fragement_four).findViewById(R.id.rl_skill).performClick();
        SkillCenterActivity skill = follow(tabs, SkillCenterActivity.class);
        idleUntil(() -> answered(skill), 5000);
        return skill;
    }

    /** Whether the screen's last request has been answered (BaseActivity sets clickEnable back then). */
    protected static boolean answered(BaseActivity screen) {
        return screen.clickEnable;
    }

    /** A tile › 相册: the gallery hands back a picture, which is uploaded and shown in the tile. */
    protected static void pickPicture(Activity screen, int tileId, int imageId) throws InterruptedException {
        tap(screen, tileId);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent gallery = shadowOf(screen).getNextStartedActivityForResult().intent;
        Uri picture = Uri.parse("content://media/external/images/media/" + tileId);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        shadowOf(screen.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(jpeg.toByteArray()));
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picture));
        View image = screen.findViewById(imageId);
        idleUntil(() -> image.getTag(R.id.glide_custom_view_target_tag) != null, 5000);
    }
}
