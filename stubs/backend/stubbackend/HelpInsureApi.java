// Replacement backend for the app (a stand-in, not the real server): HelpInsure/*, the helper lists of User/* and the help-insure Order/*.
package stubbackend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

import static stubbackend.Http.obj;
import static stubbackend.Http.str;

/**
 * Insurance help mirrors help-drive: a user's application is User.helpInsure (idCard, phone, address
 * and the two ID card pictures; auditStatus 0 pending, 1 approved, 2 rejected), audited by
 * Store.auditHelpInsure as no screen does; an approved user is a helper (保女郎). A customer's
 * insurance order (type "helpInsure" in Store.orders, with the customer's ID card and driving licence)
 * moves as a help-drive order does, through OrderApi's and HelpDriveApi's helpers; Order/Info,
 * Order/ToPayBeforehand and the payment notice serve both types. No screen quotes an insurance
 * order: each costs PRICE.
 */
class HelpInsureApi {

    static final String HELP_INSURE = "helpInsure";
    static final String[] PAPERS = {"idCard", "phone", "address", "idCardImgFront", "idCardImgBack"};
    static final double PRICE = 100;

    static void register(Http http, StubBackend b) {
        Store store = b.store;

        // find/FindHelpInsureActivity: the helpers, paged
        http.route("User/PageHelpInsure", body -> {
            store.needUser(str(body, "userCode"));
            return obj("listUser", userRows(OrderApi.page(OrderApi.approved(store, u -> u.helpInsure, "", ""), body)));
        });

        // find/SelectUserForHelpInsureActivity: helpers whose name or 代驾号 contains key
        http.route("User/List50HelpInsure", body -> {
            store.needUser(str(body, "userCode"));
            List<Store.User> all = OrderApi.approved(store, u -> u.helpInsure, "", body.optString("key").trim());
            return obj("listUser", userRows(all.subList(0, Math.min(50, all.size()))));
        });

        // mine/skill/OpenHelpInsureActivity: the application, pending until audited
        http.route("HelpInsure/Add", body -> {
            Store.User u = store.needUser(str(body, "userCode"));
            if (u.helpInsure != null) {
                throw new Http.Fail("已提交过申请");
            }
            u.helpInsure = HelpDriveApi.papers(body, new JSONObject().put("auditStatus", 0).put("auditMessage", ""), PAPERS);
            return obj();
        });

        // mine/skill/ViewHelpInsureActivity, EditHelpInsureActivity
        http.route("HelpInsure/Get", body -> obj("helpInsure", application(store, body)));

        // mine/skill/EditHelpInsureActivity: new papers go back to audit
        http.route("HelpInsure/Edit", body -> {
            JSONObject h = application(store, body);
            if (h.optInt("auditStatus") == 1) {
                throw new Http.Fail("保险已开通");
            }
            HelpDriveApi.papers(body, h, PAPERS).put("auditStatus", 0).put("auditMessage", "");
            return obj();
        });

        // mine/helpInsure/HelpInsureCenterActivity: orders in hand (received or in service), orders waiting for me
        http.route("HelpInsure/NewsInfo", body -> {
            String me = store.needUser(str(body, "userCode")).userCode;
            return obj("newOrderCount", HelpDriveApi.served(store, HELP_INSURE, me, s -> s == 12 || s == 13).size(),
                    "waitReceiptOrderCount", HelpDriveApi.served(store, HELP_INSURE, me, s -> s == 11).size());
        });

        // find/AddHelpInsureActivity: a new order waits for the helper, who is told on the notification socket
        http.route("Order/AddHelpInsure", body -> {
            Store.User customer = store.needUser(str(body, "userCode"));
            Store.User helper = store.user(str(body, "helpInsureUserCode"));
            if (!OrderApi.approved(store, u -> u.helpInsure, "", "").contains(helper)) {
                throw new Http.Fail("该保女郎未开通");
            }
            if (helper == customer) {
                throw new Http.Fail("选择其它保女郎");
            }
            Store.Order o = OrderApi.newOrder(store, HELP_INSURE, customer, helper);
            o.idCard = str(body, "idCard");
            o.idCardImgFront = str(body, "idCardImgFront");
            o.idCardImgBack = str(body, "idCardImgBack");
            o.driverImgFront = str(body, "driverImgFront");
            o.driverImgBack = str(body, "driverImgBack");
            o.price = PRICE;
            store.orders.add(o);
            b.notifyUser(helper.userCode, obj("notifyType", "orderHelpInsure", "userCodeSend", customer.userCode,
                    "userCodeReceive", helper.userCode, "orderStatus", "waitReceiptOrder"));
            return obj("orderCode", o.orderCode);
        });

        // find/WaitReceiptHelpInsureActivity, every 3 s: anything but waiting ends the wait
        http.route("Order/CheckReceiptHelpInsure", body -> obj("hadReceipt", store.needOrder(str(body, "orderCode")).status != 11));

        // the waiting screen (the order detail's customer button never shows)
        http.route("Order/CancelWaitReceiptHelpInsure", body -> {
            Store.Order o = store.needOrder(str(body, "orderCode"));
            OrderApi.need(o.status == 11 || o.status == 12);
            o.status = 17;
            return obj();
        });

        // mine/order/CustomerHelpInsureOrderActivity: my orders, newest first
        http.route("Order/PageForCustomerHelpInsure", body -> {
            String me = store.needUser(str(body, "userCode")).userCode;
            return obj("listOrderDTO", insureRows(store, OrderApi.page(OrderApi.orders(store, HELP_INSURE, o -> me.equals(o.userCode)), body)));
        });

        // mine/helpInsure/HelpInsureOrderActivity: my orders past waiting, newest first
        http.route("Order/PageForHelpInsure", body -> {
            String me = store.needUser(str(body, "userCode")).userCode;
            return obj("listOrderDTO", insureRows(store, OrderApi.page(HelpDriveApi.served(store, HELP_INSURE, me, s -> s != 11), body)));
        });

        // mine/helpInsure/HelpInsureWaitReceiptOrderActivity: the orders waiting for me, newest first
        http.route("Order/PageForHelpInsureReceipt", body -> {
            String me = store.needUser(str(body, "userCode")).userCode;
            return obj("pageInfoOrder", obj("list", insureRows(store, OrderApi.page(HelpDriveApi.served(store, HELP_INSURE, me, s -> s == 11), body))));
        });

        // mine/helpInsure/HelpInsureOrderInfoActivity, the serving side
        http.route("Order/HelpInsureReceipt", body -> {
            HelpDriveApi.receipt(store, body);
            return obj();
        });
        http.route("Order/CancelReceiptHelpInsure", body -> {
            HelpDriveApi.move(store.needOrder(str(body, "orderCode")), 12, 18);
            return obj();
        });
        http.route("Order/HelpInsureStart", body -> {
            HelpDriveApi.move(store.needOrder(str(body, "orderCode")), 12, 13).startTime = Store.now();
            return obj();
        });
        http.route("Order/HelpInsureEnd", body -> {
            HelpDriveApi.end(store.needOrder(str(body, "orderCode")));
            return obj();
        });
    }

    /** The user's application; none is answered with error 1. */
    static JSONObject application(Store store, JSONObject body) {
        JSONObject h = store.needUser(str(body, "userCode")).helpInsure;
        if (h == null) {
            throw new Http.Fail("未申请保险");
        }
        return h;
    }

    static JSONArray userRows(List<Store.User> users) {
        JSONArray rows = new JSONArray();
        for (Store.User u : users) {
            rows.put(obj("name", u.name, "userCode", u.userCode, "headImg", u.headImg));
        }
        return rows;
    }

    /** Order list rows, each with its helper's name. */
    static JSONArray insureRows(Store store, List<Store.Order> orders) {
        JSONArray list = new JSONArray();
        for (Store.Order o : orders) {
            list.put(obj("orderCode", o.orderCode, "status", o.status, "createTime", o.createTime, "idCard", o.idCard,
                    "idCardImgFront", o.idCardImgFront, "idCardImgBack", o.idCardImgBack, "driverImgFront", o.driverImgFront,
                    "driverImgBack", o.driverImgBack, "price", o.price, "helpInsureUserName", store.needUser(o.serveUserCode).name));
        }
        return list;
    }
}
