// Replacement backend for the app (a stand-in, not the real server): the wallet (RechargeRecord/*, WithdrawalRecord/*, ConsumeRecord/*, User/UpdateAlipayAccount) and Alipay's payment notice.
package stubbackend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import static stubbackend.Http.obj;
import static stubbackend.Http.str;

/**
 * A user's balance rises when a recharge is confirmed paid and falls when a withdrawal is applied
 * for. Payments are confirmed as a real payment server learns of them: the Alipay order string
 * carries a notify_url pointing here, and Alipay (here its stand-in, only when a test set it to
 * paid) posts the payment notice there. A notice confirms a recharge record (status 1, balance up),
 * an order paid through Order/ToPay (15, plus a consumption record) or a prepayment through
 * Order/ToPayBeforehand (out_trade_no ending "-B": isBeforehandPay 1, and a consumption record). WeChat's notice goes to the
 * URL given when its order is made server-side, which WeChat's stand-in can't reach, so a WeChat
 * recharge stays unpaid.
 */
class WalletApi {

    static final String NOTIFY = "Alipay/Notify";

    static void register(Http http, StubBackend b) {
        Store store = b.store;

        // mine/pay/RechargeActivity: an unpaid record and what the chosen channel needs to pay it
        http.route("RechargeRecord/Add", body -> {
            Store.User u = store.needUser(str(body, "userCode"));
            double price = amount(body);
            String payType = str(body, "payType");
            if (!payType.equals("alipay") && !payType.equals("wechat")) {
                throw new Http.Fail("不支持的支付方式");
            }
            Store.WalletRecord r = store.addWalletRecord(store.recharges, "R", u.userCode, price, 0);
            return obj("alipayStr", payType.equals("alipay") ? alipayStr(b, r.code, price, "余额充值") : "",
                    "wxPayMap", payType.equals("wechat") ? wxPayMap(r) : obj());
        });

        http.route("RechargeRecord/Page", body -> page(store, body, store.recharges,
                r -> obj("rechargeRecordCode", r.code, "createTime", r.createTime, "status", r.status, "price", r.price)));

        // mine/pay/WithdrawalActivity: the amount as typed; it leaves the balance at once (payouts are made by hand)
        http.route("WithdrawalRecord/Add", body -> {
            Store.User u = store.needUser(str(body, "userCode"));
            double price = amount(body);
            if (u.alipayAccount == null || u.alipayAccount.isEmpty()) {
                throw new Http.Fail("先添加收款账户");
            }
            if (u.balance < price) {
                throw new Http.Fail("余额不足");
            }
            u.balance = cents(u.balance - price);
            store.addWalletRecord(store.withdrawals, "W", u.userCode, price, 0);
            return obj();
        });

        http.route("WithdrawalRecord/Page", body -> page(store, body, store.withdrawals,
                r -> obj("withdrawalRecordCode", r.code, "createTime", r.createTime, "status", r.status, "price", r.price)));

        // mine/pay/ConsumeRecordActivity: the orders paid (orderType 1: a help-drive order)
        http.route("ConsumeRecord/Page", body -> page(store, body, store.consumptions,
                r -> obj("orderBusinessCode", r.orderCode, "createTime", r.createTime, "status", r.status, "orderType", 1,
                        "price", r.price, "order", obj("orderCode", r.orderCode), "listOrderGoodsDTO", new JSONArray())));

        // mine/data/AlipapyAccountSetActivity: where withdrawals are paid to
        http.route("User/UpdateAlipayAccount", body -> {
            Store.User u = store.needUser(str(body, "userCode"));
            String account = str(body, "alipayAccount").trim(), name = str(body, "alipayAccountName").trim();
            if (account.isEmpty() || name.isEmpty()) {
                throw new Http.Fail("账户信息不全");
            }
            u.alipayAccount = account;
            u.alipayAccountName = name;
            return obj();
        });

        // Alipay's asynchronous notice; a repeated one changes nothing
        http.routeNotice(NOTIFY, body -> {
            if (!str(body, "trade_status").equals("TRADE_SUCCESS")) {
                throw new Http.Fail("未付款");
            }
            String no = str(body, "out_trade_no");
            double paid = Double.parseDouble(str(body, "total_amount"));
            for (Store.WalletRecord r : store.recharges) {
                if (r.code.equals(no)) {
                    needAmount(r.price, paid);
                    if (r.status == 0) {
                        r.status = 1;
                        Store.User u = store.needUser(r.userCode);
                        u.balance = cents(u.balance + r.price);
                    }
                    return obj();
                }
            }
            boolean beforehand = no.endsWith("-B");
            Store.Order o = store.needOrder(beforehand ? no.substring(0, no.length() - 2) : no);
            needAmount(o.price, paid);
            if (beforehand ? o.isBeforehandPay == 0 : o.status == 14) {
                if (beforehand) {
                    o.isBeforehandPay = 1;
                } else {
                    o.status = 15;
                }
                store.addWalletRecord(store.consumptions, "C", o.userCode, o.price, 1).orderCode = o.orderCode;
            }
            return obj();
        });
    }

    /** The signed order string the app hands to Alipay's payV2, telling Alipay where to send its notice. */
    static String alipayStr(StubBackend b, String outTradeNo, double price, String subject) {
        String order = "out_trade_no=" + outTradeNo + "&total_amount=" + String.format("%.2f", price)
                + "&subject=" + subject + notifyUrl(b);
        return order + "&sign=" + Http.md5(order);
    }

    /** "&notify_url=" and this backend's notice address, encoded as an order string's value. */
    static String notifyUrl(StubBackend b) {
        try {
            return "&notify_url=" + URLEncoder.encode("http://127.0.0.1:" + b.httpPort() + "/" + NOTIFY, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** PayReq's fields for WeChat's SDK; the prepay id is the record's code. */
    static JSONObject wxPayMap(Store.WalletRecord r) {
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000), nonce = Http.md5(r.code + timestamp);
        return obj("appid", "wxstubbackend", "partnerid", "stubbackend", "prepayid", r.code, "package", "Sign=WXPay",
                "noncestr", nonce, "timestamp", timestamp, "sign", Http.md5(r.code + nonce + timestamp));
    }

    /** The user's records, newest first, one page of them. */
    static JSONObject page(Store store, JSONObject body, List<Store.WalletRecord> all, Function<Store.WalletRecord, JSONObject> row) {
        String me = store.needUser(str(body, "userCode")).userCode;
        List<Store.WalletRecord> mine = new ArrayList<>();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).userCode.equals(me)) {
                mine.add(all.get(i));
            }
        }
        int size = body.optInt("pageSize", 10), from = (body.optInt("pageIndex", 1) - 1) * size;
        JSONArray list = new JSONArray();
        for (Store.WalletRecord r : mine.subList(Math.min(from, mine.size()), Math.min(from + size, mine.size()))) {
            list.put(row.apply(r));
        }
        return obj("pageInfoOrder", obj("list", list));
    }

    /** A price of more than nothing, in whole cents; anything else is answered with error 1. */
    static double amount(JSONObject body) {
        try {
            double price = Double.parseDouble(str(body, "price"));
            if (price >= 0.01) {
                return cents(price);
            }
        } catch (NumberFormatException e) {
            // answered below
        }
        throw new Http.Fail("金额无效");
    }

    static double cents(double yuan) {
        return Math.round(yuan * 100) / 100.0;
    }

    static void needAmount(double expected, double paid) {
        if (Math.abs(expected - paid) >= 0.005) {
            throw new Http.Fail("金额不符");
        }
    }
}
