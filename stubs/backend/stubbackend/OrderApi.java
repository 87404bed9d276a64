// Replacement backend for the app (a stand-in, not the real server): Order/* (customer side; the driver's in HelpDriveApi), the driver lists of User/*, UserLonLat/*.
package stubbackend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import static stubbackend.Http.obj;
import static stubbackend.Http.str;

/**
 * Help-drive orders: 11 wait receipt, 12 received, 13 in service, 14 wait pay, 15 paid,
 * 17 cancelled by the customer (18 by the driver, 19 by the system). A driver is a user whose
 * help-drive application (User.helpDrive) is approved (auditStatus 1); its fees price the order.
 * Payments return an Alipay order string whose notify_url takes Alipay's notice to WalletApi.
 * Order/Info and the payments serve help-insure orders (HelpInsureApi) too.
 */
class OrderApi {

    static final String HELP_DRIVE = "helpDrive";

    static void register(Http http, StubBackend b) {
        Store store = b.store;

        // find/FindHelpDriveActivity: approved drivers of one gender, paged
        http.route("User/PageHelpDrive", body -> {
            store.needUser(str(body, "userCode"));
            List<Store.User> all = drivers(store, body.optString("gender"), "");
            return obj("listUser", driverRows(page(all, body)));
        });

        // find/SelectHelpDrive{Female,Male}Fragment (gender) and SelectUserForHelpDriveActivity (none): name or 代驾号 contains key
        http.route("User/List50HelpDrive", body -> {
            store.needUser(str(body, "userCode"));
            List<Store.User> all = drivers(store, body.optString("gender"), body.optString("key").trim());
            return obj("listUser", driverRows(all.subList(0, Math.min(50, all.size()))));
        });

        // service/ServiceMain: the user's position, every location fix
        http.route("UserLonLat/Add", body -> {
            Store.LonLat l = new Store.LonLat();
            l.userCode = store.needUser(str(body, "userCode")).userCode;
            l.lon = num(body, "lon");
            l.lat = num(body, "lat");
            l.createTime = Store.now();
            store.lonLats.add(l);
            return obj();
        });

        // find/SelectPositionActivity: places whose title or address contains key
        http.route("UserLonLat/ListPosition", body -> {
            store.needUser(str(body, "userCode"));
            String key = body.optString("key").trim();
            JSONArray list = new JSONArray();
            for (Store.Place p : store.places) {
                if (p.title.contains(key) || p.address.contains(key)) {
                    list.put(placeRow(p));
                }
            }
            return obj("list", list);
        });

        // find/AddHelpDriveActivity: the quote once start, end and driver are chosen
        http.route("Order/GetPriceDistance", body -> {
            store.needUser(str(body, "userCode"));
            Store.User driver = driver(store, str(body, "helpDriveUserCode"));
            int distance = distance(num(body, "lonStart"), num(body, "latStart"), num(body, "lonEnd"), num(body, "latEnd"));
            return obj("price", price(driver.helpDrive, distance), "distance", distance);
        });

        // find/AddHelpDriveActivity: a new order waits for the driver, who is told on the notification socket
        http.route("Order/AddHelpDrive", body -> {
            Store.User customer = store.needUser(str(body, "userCode"));
            Store.User driver = driver(store, str(body, "helpDriveUserCode"));
            if (driver == customer) {
                throw new Http.Fail("选择其它司机");
            }
            Store.Order o = newOrder(store, HELP_DRIVE, customer, driver);
            o.lonStart = str(body, "lonStart");
            o.latStart = str(body, "latStart");
            o.nameStart = str(body, "nameStart");
            o.addressStart = str(body, "addressStart");
            o.lonEnd = str(body, "lonEnd");
            o.latEnd = str(body, "latEnd");
            o.nameEnd = str(body, "nameEnd");
            o.addressEnd = str(body, "addressEnd");
            o.distance = distance(num(body, "lonStart"), num(body, "latStart"), num(body, "lonEnd"), num(body, "latEnd"));
            o.price = price(driver.helpDrive, o.distance);
            store.orders.add(o);
            b.notifyUser(driver.userCode, obj("notifyType", "orderHelpDrive", "userCodeSend", customer.userCode,
                    "userCodeReceive", driver.userCode, "orderStatus", "waitReceiptOrder"));
            return obj("orderCode", o.orderCode, "step", "wait_helpDrive_receipt");
        });

        // find/WaitReceiptHelpDriveActivity, every 3 s: anything but waiting ends the wait
        http.route("Order/CheckReceiptHelpDrive", body -> obj("hadReceipt", store.needOrder(str(body, "orderCode")).status != 11));

        // the waiting screen and the customer's order detail
        http.route("Order/CancelWaitReceiptHelpDrive", body -> {
            Store.Order o = store.needOrder(str(body, "orderCode"));
            need(o.status == 11 || o.status == 12);
            if (o.status == 12) {
                store.needUser(o.serveUserCode).helpDriveServeStatus = 0;   // the driver is free again
            }
            o.status = 17;
            return obj();
        });

        // mine/helpDrive/HelpDriveOrderInfoActivity, mine/helpInsure/HelpInsureOrderInfoActivity: the order (its times
        // named after its type), its customer, the driver or helper and the driver's last position
        http.route("Order/Info", body -> {
            Store.Order o = store.needOrder(str(body, "orderCode"));
            Store.User customer = store.needUser(o.userCode), serve = store.needUser(o.serveUserCode);
            Store.LonLat at = store.lastLonLat(serve.userCode);
            return obj("order", obj("orderCode", o.orderCode, "userCode", o.userCode, "userName", customer.name,
                            "lonStart", o.lonStart, "latStart", o.latStart, "nameStart", o.nameStart, "addressStart", o.addressStart,
                            "lonEnd", o.lonEnd, "latEnd", o.latEnd, "nameEnd", o.nameEnd, "addressEnd", o.addressEnd,
                            "status", o.status, "createTime", o.createTime, o.type + "ReceiveTime", o.receiveTime,
                            o.type + "StartTime", o.startTime, o.type + "EndTime", o.endTime,
                            "idCard", o.idCard, "idCardImgFront", o.idCardImgFront, "idCardImgBack", o.idCardImgBack,
                            "driverImgFront", o.driverImgFront, "driverImgBack", o.driverImgBack,
                            "distance", o.distance, "price", o.price, "isBeforehandPay", o.isBeforehandPay),
                    "userServe", obj("name", serve.name, "userCode", serve.userCode),
                    "userLonLatServe", at == null ? obj("lon", o.lonStart, "lat", o.latStart, "address", o.addressStart)
                            : obj("lon", String.valueOf(at.lon), "lat", String.valueOf(at.lat), "address", ""));
        });

        // mine/order/CustomerHelpDriveOrderActivity: my orders, newest first
        http.route("Order/PageForCustomerHelpDrive", body -> {
            String me = store.needUser(str(body, "userCode")).userCode;
            return obj("listOrderDTO", driveRows(store, page(orders(store, HELP_DRIVE, o -> me.equals(o.userCode)), body)));
        });

        // the order detail: prepay once while received or in service, pay the whole price once it waits for payment
        http.route("Order/ToPayBeforehand", body -> {
            Store.Order o = customerOrder(store, body);
            need((o.status == 12 || o.status == 13) && o.isBeforehandPay == 0);
            return alipay(b, body, o, "-B");
        });
        http.route("Order/ToPay", body -> {
            Store.Order o = customerOrder(store, body);
            need(o.status == 14);
            return alipay(b, body, o, "");
        });
    }

    /** Approved drivers, in the order they joined; gender and key ("" for any) narrow the list. */
    static List<Store.User> drivers(Store store, String gender, String key) {
        return approved(store, u -> u.helpDrive, gender, key);
    }

    /** Users whose application (User.helpDrive or helpInsure) is approved, in the order they joined; gender and key narrow the list. */
    static List<Store.User> approved(Store store, Function<Store.User, JSONObject> application, String gender, String key) {
        List<Store.User> list = new ArrayList<>();
        for (Store.User u : store.users.values()) {
            if (application.apply(u) != null && application.apply(u).optInt("auditStatus") == 1
                    && (gender.isEmpty() || gender.equals(u.gender)) && (u.name.contains(key) || u.id.contains(key))) {
                list.add(u);
            }
        }
        return list;
    }

    static Store.User driver(Store store, String userCode) {
        List<Store.User> all = drivers(store, "", "");
        Store.User u = store.user(userCode);
        if (!all.contains(u)) {
            throw new Http.Fail("该代驾未开通");
        }
        return u;
    }

    static JSONArray driverRows(List<Store.User> users) {
        JSONArray rows = new JSONArray();
        for (Store.User u : users) {
            rows.put(obj("name", u.name, "userCode", u.userCode, "headImg", u.headImg,
                    "startPrice", u.helpDrive.optDouble("startPrice", 0), "freeKilometre", u.helpDrive.optDouble("freeKilometre", 0),
                    "addPrice", u.helpDrive.optDouble("addPrice", 0), "mostPrice", u.helpDrive.optDouble("mostPrice", 0)));
        }
        return rows;
    }

    /** A new order of this type from customer to serve, waiting for receipt; the caller fills in the rest and stores it. */
    static Store.Order newOrder(Store store, String type, Store.User customer, Store.User serve) {
        Store.Order o = new Store.Order();
        o.orderCode = store.newCode("O");
        o.type = type;
        o.userCode = customer.userCode;
        o.serveUserCode = serve.userCode;
        o.status = 11;
        o.createTime = Store.now();
        return o;
    }

    /** The orders of this type that pass, newest first. */
    static List<Store.Order> orders(Store store, String type, Predicate<Store.Order> which) {
        List<Store.Order> list = new ArrayList<>();
        for (int i = store.orders.size() - 1; i >= 0; i--) {
            Store.Order o = store.orders.get(i);
            if (type.equals(o.type) && which.test(o)) {
                list.add(o);
            }
        }
        return list;
    }

    /** The page of list that pageIndex (from 1) and pageSize ask for. */
    static <T> List<T> page(List<T> list, JSONObject body) {
        int size = body.optInt("pageSize", 10), from = (body.optInt("pageIndex", 1) - 1) * size;
        return list.subList(Math.min(from, list.size()), Math.min(from + size, list.size()));
    }

    /** Order list rows, each with its driver's name. */
    static JSONArray driveRows(Store store, List<Store.Order> orders) {
        JSONArray list = new JSONArray();
        for (Store.Order o : orders) {
            list.put(obj("orderCode", o.orderCode, "status", o.status, "createTime", o.createTime,
                    "nameStart", o.nameStart, "nameEnd", o.nameEnd, "distance", o.distance, "price", o.price,
                    "helpDriveUserName", store.needUser(o.serveUserCode).name));
        }
        return list;
    }

    /** Straight-line distance in metres. */
    /** A place as the place lists give it. */
    static JSONObject placeRow(Store.Place p) {
        return obj("title", p.title, "address", p.address, "location", obj("lat", p.lat, "lng", p.lon));
    }

    static int distance(double lon1, double lat1, double lon2, double lat2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return (int) Math.round(2 * 6371000 * Math.asin(Math.sqrt(a)));
    }

    /** startPrice covers freeKilometre; each started kilometre beyond costs addPrice; never above mostPrice. */
    static int price(JSONObject fee, int metres) {
        double over = Math.ceil(Math.max(0, metres / 1000.0 - fee.optDouble("freeKilometre", 0)));
        return (int) Math.min(fee.optDouble("mostPrice", 0), fee.optDouble("startPrice", 0) + over * fee.optDouble("addPrice", 0));
    }

    /** A coordinate sent as a string; a missing or unreadable one is answered with error 1. */
    static double num(JSONObject body, String key) {
        try {
            return Double.parseDouble(str(body, key));
        } catch (NumberFormatException e) {
            throw new Http.Fail("位置无效");
        }
    }

    static void need(boolean allowed) {
        if (!allowed) {
            throw new Http.Fail("订单状态已变更");
        }
    }

    static Store.Order customerOrder(Store store, JSONObject body) {
        Store.Order o = store.needOrder(str(body, "orderCode"));
        if (!o.userCode.equals(str(body, "userCode"))) {
            throw new Http.Fail("不是您的订单");
        }
        return o;
    }

    /** The signed order string the app hands to Alipay's payV2 (only Alipay is offered). */
    static JSONObject alipay(StubBackend b, JSONObject body, Store.Order o, String suffix) {
        if (!"alipay".equals(str(body, "payType"))) {
            throw new Http.Fail("不支持的支付方式");
        }
        return obj("payType", "alipay", "alipayStr", WalletApi.alipayStr(b, o.orderCode + suffix, o.price, HELP_DRIVE.equals(o.type) ? "代驾订单" : "保险订单"));
    }
}
