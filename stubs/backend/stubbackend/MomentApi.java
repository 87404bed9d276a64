// Replacement backend for the app (a stand-in, not the real server): Moment/* endpoints (feeds, albums, likes, comments).
package stubbackend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import static stubbackend.Http.obj;
import static stubbackend.Http.str;

class MomentApi {

    static void register(Http http, StubBackend b) {
        Store store = b.store;

        // find/MomentAddActivity: the pictures are already uploaded (Upload/Imgs); the poster's place is stamped on
        http.route("Moment/Add", body -> {
            Store.User u = store.needUser(str(body, "userCode"));
            List<String> imgs = new ArrayList<>();
            JSONArray a = body.optJSONArray("imgs");
            for (int i = 0; a != null && i < a.length(); i++) {
                imgs.add(a.getString(i));
            }
            store.addMoment(u.userCode, body.optString("type", ""), body.optString("title", ""), imgs);
            return obj();
        });

        // find/MomentAllActivity ("stall"), find/MomentCommonActivity (a category), find/MomentAll2Activity
        // ("all", "friend", "stranger", no loadStep): the moments at the viewer's place on the chosen level
        Http.Handler byTypeAndPlace = body -> {
            String me = store.needUser(str(body, "userCode")).userCode;
            String type = body.optString("type", "");
            String loadStep = body.optString("loadStep", "");
            Store.Area here = store.area(me);
            JSONObject data = page(store, body, me, m -> {
                boolean ofType = type.equals("all") || (type.equals("friend") ? friendOrOwn(store, me, m)
                        : type.equals("stranger") ? !friendOrOwn(store, me, m) : type.equals(m.type));
                return ofType && (here.level(loadStep) == null || here.level(loadStep).equals(m.area.level(loadStep)));
            });
            return data.put("userLonLat", obj("city", here.city, "district", here.district, "town", here.town,
                    "landmark", here.landmark));
        };
        http.route("Moment/PageAll", byTypeAndPlace);
        http.route("Moment/PageForType", byTypeAndPlace);

        // mine/album/MineAlbumActivity (own) and UserAlbumActivity (another user's)
        http.route("Moment/PageForMine", body -> {
            String owner = store.needUser(str(body, "userCode")).userCode;
            return page(store, body, owner, m -> m.userCode.equals(owner));
        });

        // find/MomentFriend(2)Activity: own moments and the contacts' ones
        http.route("Moment/PageForFind", body -> {
            String me = store.needUser(str(body, "userCode")).userCode;
            return page(store, body, me, m -> friendOrOwn(store, me, m));
        });

        // find/MomentStranger(2)Activity: moments of users who are not contacts
        http.route("Moment/PageForStranger", body -> {
            String me = store.needUser(str(body, "userCode")).userCode;
            return page(store, body, me, m -> !friendOrOwn(store, me, m));
        });

        // mine/album/MineAlbumActivity: the request names only the moment
        http.route("Moment/Delete", body -> {
            store.moments.remove(store.needMoment(str(body, "momentCode")));
            return obj();
        });

        // the *2 feeds send the same body to like and to unlike: it toggles
        http.route("Moment/AddDeleteMomentSupport", body -> {
            String me = store.needUser(str(body, "userCode")).userCode;
            Store.Moment m = store.needMoment(str(body, "momentCode"));
            if (!m.supporters.remove(me)) {
                m.supporters.add(me);
            }
            return obj("listMomentSupportDTO", supporters(store, m));
        });

        // a comment (toUserCode "") or a reply to the user whose comment was tapped
        http.route("Moment/AddMomentComment", body -> {
            Store.Comment c = new Store.Comment();
            c.userCode = store.needUser(str(body, "userCode")).userCode;
            c.toUserCode = body.optString("toUserCode", "");
            if (!c.toUserCode.isEmpty()) {
                store.needUser(c.toUserCode);
            }
            Store.Moment m = store.needMoment(str(body, "momentCode"));
            c.momentCommentCode = store.newCode("C");
            c.msg = str(body, "msg");
            c.createTime = Store.now();
            m.comments.add(c);
            return obj("listMomentCommentDTO", comments(store, m));
        });

        // the request names only the comment; the answer is its moment's remaining comments
        http.route("Moment/DeleteMomentComment", body -> {
            String code = str(body, "momentCommentCode");
            for (Store.Moment m : store.moments) {
                if (m.comments.removeIf(c -> c.momentCommentCode.equals(code))) {
                    return obj("listMomentCommentDTO", comments(store, m));
                }
            }
            throw new Http.Fail("评论不存在");
        });
    }

    private static boolean friendOrOwn(Store store, String me, Store.Moment m) {
        return m.userCode.equals(me) || store.contact(me, m.userCode) != null;
    }

    /** pageInfo.list: page pageIndex (from 1) of pageSize of the moments that pass, newest first. */
    private static JSONObject page(Store store, JSONObject body, String viewer, Predicate<Store.Moment> pass) {
        int size = body.optInt("pageSize", 10);
        int skip = (Math.max(1, body.optInt("pageIndex", 1)) - 1) * size;
        JSONArray list = new JSONArray();
        for (int i = store.moments.size() - 1; i >= 0 && list.length() < size; i--) {
            Store.Moment m = store.moments.get(i);
            if (pass.test(m) && skip-- <= 0) {
                list.put(row(store, m, viewer));
            }
        }
        return obj("pageInfo", obj("list", list));
    }

    /** One moment as every feed and album reads it; isSupported is the viewer's like. */
    private static JSONObject row(Store store, Store.Moment m, String viewer) {
        Store.User u = store.user(m.userCode);
        JSONArray imgs = new JSONArray();
        for (String path : m.imgs) {
            imgs.put(obj("url", path));
        }
        return obj("momentCode", m.momentCode, "userCode", m.userCode, "userName", u.name, "userHeadImg", u.headImg,
                "title", m.title, "createTime", m.createTime, "listMomentImg", imgs,
                "city", m.area.city, "district", m.area.district, "town", m.area.town, "landmark", m.area.landmark,
                "isSupported", m.supporters.contains(viewer), "listMomentSupportDTO", supporters(store, m),
                "listMomentCommentDTO", comments(store, m));
    }

    private static JSONArray supporters(Store store, Store.Moment m) {
        JSONArray list = new JSONArray();
        for (String userCode : m.supporters) {
            list.put(obj("userCode", userCode, "userName", store.user(userCode).name));
        }
        return list;
    }

    private static JSONArray comments(Store store, Store.Moment m) {
        JSONArray list = new JSONArray();
        for (Store.Comment c : m.comments) {
            Store.User to = store.user(c.toUserCode);
            list.put(obj("momentCommentCode", c.momentCommentCode, "momentCode", m.momentCode,
                    "userCode", c.userCode, "userName", store.user(c.userCode).name,
                    "toUserCode", c.toUserCode, "toUserName", to == null ? "" : to.name,
                    "msg", c.msg, "createTime", c.createTime));
        }
        return list;
    }
}
