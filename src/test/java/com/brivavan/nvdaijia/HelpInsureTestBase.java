package com.brivavan.nvdaijia;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.brivavan.nvdaijia.mine.helpInsure.HelpInsureOrderInfoActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubbackend.Store;

/** Helpers (保女郎) and insurance orders seeded in the backend, beside HelpDriveTestBase's customer. */
public abstract class HelpInsureTestBase extends HelpDriveTestBase {

    /** A user whose help-insure application the backend holds as approved. */
    protected Store.User helper(String id, String name) throws Exception {
        Store.User u = backend.addUser(id, "secret1", name);
        u.helpInsure = new JSONObject().put("auditStatus", 1).put("auditMessage", "").put("idCard", "110101199202021234")
                .put("phone", "13700000000").put("address", "北京市西城区").put("idCardImgFront", "upload/img/f.jpg")
                .put("idCardImgBack", "upload/img/b.jpg");
        return u;
    }

    /** An insurance order of the customer's, as Order/AddHelpInsure leaves it, moved on to status. */
    protected Store.Order insureOrder(Store.User helper, int status) {
        Store.Order o = new Store.Order();
        o.orderCode = backend.store().newCode("O");
        o.type = "helpInsure";
        o.userCode = customer.userCode;
        o.serveUserCode = helper.userCode;
        o.status = status;
        o.createTime = "2024-05-01 09:30:00";
        o.idCard = "110101199001011234";
        o.idCardImgFront = "upload/img/1.jpg";
        o.idCardImgBack = "upload/img/2.jpg";
        o.driverImgFront = "upload/img/3.jpg";
        o.driverImgBack = "upload/img/4.jpg";
        o.price = 100;
        backend.store().orders.add(o);
        return o;
    }

    /** The order's detail as the host starts it for whoever is logged in (its orderCode extra), once shown. */
    protected static HelpInsureOrderInfoActivity info(Store.Order order) throws InterruptedException {
        Intent it = new Intent(RuntimeEnvironment.getApplication(), HelpInsureOrderInfoActivity.class).putExtra("orderCode", order.orderCode);
        return shown(Robolectric.buildActivity(HelpInsureOrderInfoActivity.class, it).setup().get());
    }

    protected static HelpInsureOrderInfoActivity shown(HelpInsureOrderInfoActivity info) throws InterruptedException {
        idleUntil(() -> text(info, R.id.tv_status).length() > 0, 5000);
        return info;
    }

    /** Taps the button, answers 确定 to its question and waits for the reloaded status. */
    protected static void confirm(HelpInsureOrderInfoActivity info, int button, String question, String status)
            throws InterruptedException {
        tap(info, button);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        org.junit.Assert.assertEquals(question, text(dialog, R.id.tv_dialog_message));
        dialog.findViewById(R.id.btn_dialog_ok).performClick();
        idleUntil(() -> text(info, R.id.tv_status).equals(status), 5000);
        org.junit.Assert.assertEquals(status, text(info, R.id.tv_status));
    }

    /** The pull-to-refresh list of an order or helper list screen. */
    protected static ListView list(android.app.Activity screen) {
        return ((PullToRefreshListView) screen.findViewById(R.id.pull_refresh_list)).getRefreshableView();
    }
}
