// Replacement backend for the app (a stand-in, not the real server): HelpDrive/* and the driver side of Order/*.
package stubbackend;

import org.json.JSONObject;

import java.util.List;
import java.util.function.IntPredicate;

import static stubbackend.Http.obj;
import static stubbackend.Http.str;

/**
 * A user's help-drive application is User.helpDrive: the papers of HelpDrive/Add or Edit, auditStatus
 * 0 pending, 1 approved, 2 rejected (auditMessage says why), and the fees the driver sets. No screen
 * of the app audits: Store.auditHelpDrive does. The driver moves an order 11 → 12 (accepted, the
 * driver is busy) → 13 (in service) → 14 (waits for payment, the driver is idle again), or gives a
 * received order back (12 → 18); any other move is refused.
 */
class HelpDriveApi {

    static final String[] PAPERS = {"idCard", "phone", "address", "idCardImgFront", "idCardImgBack", "driverImgFront", "driverImgBack"};
    static final String[] FEES = {"startPrice", "freeKilometre", "addPrice", "mostPrice"};

    static void register(Http http, StubBackend b) {
        Store store = b.store;

        // mine/skill/OpenHelpDriveActivity: the application, pending until audited, fees 0 until set
        http.route("HelpDrive/Add", body -> {
            Store.User u = store.needUser(str(body, "userCode"));
            if (u.helpDrive != null) {
                throw new Http.Fail("已提交过申请");
            }
            JSONObject h = papers(body, new JSONObject().put("auditStatus", 0).put("auditMessage", ""), PAPERS);
            for (String fee : FEES) {
                h.put(fee, 0);
            }
            u.helpDrive = h;
            return obj();
        });

        // mine/skill/ViewHelpDriveActivity, EditHelpDriveActivity, HelpDriveFeeActivity
        http.route("HelpDrive/Get", body -> obj("helpDrive", application(store, body)));

        // mine/skill/EditHelpDriveActivity: new papers go back to audit
        http.route("HelpDrive/Edit", body -> {
            JSONObject h = application(store, body);
            if (h.optInt("auditStatus") == 1) {
                throw new Http.Fail("代驾已开通");
            }
            papers(body, h, PAPERS).put("auditStatus", 0).put("auditMessage", "");
            return obj();
        });

        // mine/skill/HelpDriveFeeActivity: the fees Order/GetPriceDistance and Order/AddHelpDrive price with
        http.route("HelpDrive/UpdateFee", body -> {
            JSONObject h = OrderApi.driver(store, str(body, "userCode")).helpDrive;
            for (String fee : FEES) {
                try {
                    h.put(fee, Integer.parseInt(str(body, fee)));
                } catch (NumberFormatException e) {
                    throw new Http.Fail("费用无效");
                }
            }
            return obj();
        });

        // home/HomeFragment: idle (0) or rest (2); busy (1) comes and goes with an accepted order
        http.route("HelpDrive/UpdateServeStatus", body -> {
            Store.User u = OrderApi.driver(store, str(body, "userCode"));
            String serveStatus = str(body, "serveStatus");
            if (!serveStatus.equals("0") && !serveStatus.equals("2")) {
                throw new Http.Fail("状态无效");
            }
            if (u.helpDriveServeStatus == 1) {
                throw new Http.Fail("服务中，不能修改状态");
            }
            u.helpDriveServeStatus = Integer.parseInt(serveStatus);
            return obj("helpDrive", obj("serveStatus", serveStatus));
        });

        // mine/helpDrive/HelpDriveCenterActivity: orders in hand (received or in service), orders waiting for me
        http.route("HelpDrive/NewsInfo", body -> {
            String me = store.needUser(str(body, "userCode")).userCode;
            return obj("newOrderCount", served(store, OrderApi.HELP_DRIVE, me, s -> s == 12 || s == 13).size(),
                    "waitReceiptOrderCount", served(store, OrderApi.HELP_DRIVE, me, s -> s == 11).size());
        });

        // mine/helpDrive/HelpDriveOrderActivity: my orders past waiting, newest first
        http.route("Order/PageForHelpDrive", body -> {
            String me = store.needUser(str(body, "userCode")).userCode;
            return obj("listOrderDTO", OrderApi.driveRows(store, OrderApi.page(served(store, OrderApi.HELP_DRIVE, me, s -> s != 11), body)));
        });

        // mine/helpDrive/HelpDriveWaitReceiptOrderActivity: the orders waiting for me, newest first
        http.route("Order/PageForHelpDriveReceipt", body -> {
            String me = store.needUser(str(body, "userCode")).userCode;
            return obj("pageInfoOrder", obj("list", OrderApi.driveRows(store, OrderApi.page(served(store, OrderApi.HELP_DRIVE, me, s -> s == 11), body))));
        });

        // mine/helpDrive/HelpDriveOrderInfoActivity, the serving side; the customer's screens read Order/Info and CheckReceipt
        http.route("Order/HelpDriveReceipt", body -> {
            Store.Order o = receipt(store, body);
            store.needUser(o.serveUserCode).helpDriveServeStatus = 1;
            return obj();
        });
        http.route("Order/CancelReceiptHelpDrive", body -> {
            Store.Order o = move(store.needOrder(str(body, "orderCode")), 12, 18);
            store.needUser(o.serveUserCode).helpDriveServeStatus = 0;
            return obj();
        });
        http.route("Order/HelpDriveStart", body -> {
            move(store.needOrder(str(body, "orderCode")), 12, 13).startTime = Store.now();
            return obj();
        });
        http.route("Order/HelpDriveEnd", body -> {
            Store.Order o = end(store.needOrder(str(body, "orderCode")));
            store.needUser(o.serveUserCode).helpDriveServeStatus = 0;
            return obj();
        });
    }

    /** The user's application; none is answered with error 1. */
    static JSONObject application(Store store, JSONObject body) {
        JSONObject h = store.needUser(str(body, "userCode")).helpDrive;
        if (h == null) {
            throw new Http.Fail("未申请代驾");
        }
        return h;
    }

    static JSONObject papers(JSONObject body, JSONObject h, String... keys) throws Exception {
        for (String key : keys) {
            h.put(key, str(body, key));
        }
        return h;
    }

    /** The orders of this type served by userCode whose status passes, newest first. */
    static List<Store.Order> served(Store store, String type, String userCode, IntPredicate status) {
        return OrderApi.orders(store, type, o -> userCode.equals(o.serveUserCode) && status.test(o.status));
    }

    /** The serving user (the body's userCode) accepts the order: 11 → 12. */
    static Store.Order receipt(Store store, JSONObject body) {
        Store.Order o = store.needOrder(str(body, "orderCode"));
        if (!o.serveUserCode.equals(str(body, "userCode"))) {
            throw new Http.Fail("不是您的订单");
        }
        move(o, 11, 12).receiveTime = Store.now();
        return o;
    }

    /** The service ends: 13 → 14 waits for payment, or 15 when it was prepaid in full. */
    static Store.Order end(Store.Order o) {
        move(o, 13, 14);
        if (o.isBeforehandPay == 1) {
            o.status = 15;
        }
        o.endTime = Store.now();
        return o;
    }

    /** Moves the order from one status to the next; from any other status it is refused. */
    static Store.Order move(Store.Order o, int from, int to) {
        OrderApi.need(o.status == from);
        o.status = to;
        return o;
    }
}
