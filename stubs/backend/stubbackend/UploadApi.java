// Replacement backend for the app (a stand-in, not the real server): Upload/* endpoints (UploadUtil's multipart posts).
package stubbackend;

import static stubbackend.Http.obj;

class UploadApi {

    static void register(Http http, StubBackend b) {
        Store store = b.store;

        // chat pictures and location snapshots, moment pictures, help-drive / help-insure papers
        http.routeUpload("Upload/Imgs", (fields, fileName, file) -> {
            store.needUser(fields.get("userCode"));
            return obj("path", store.saveFile("img", extension(fileName, "jpg"), file));
        });

        // chat voice messages (RecordUtil's .amr files)
        http.routeUpload("Upload/Amr", (fields, fileName, file) -> {
            store.needUser(fields.get("userCode"));
            return obj("path", store.saveFile("amr", extension(fileName, "amr"), file));
        });

        // mine/data/DataMainActivity: the cropped avatar becomes the user's headImg at once
        http.routeUpload("Upload/HeadImg", (fields, fileName, file) -> {
            Store.User u = store.needUser(fields.get("userCode"));
            u.headImg = store.saveFile("head", extension(fileName, "jpg"), file);
            return obj("path", u.headImg);
        });
    }

    private static String extension(String fileName, String otherwise) {
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        return dot < 0 || dot == fileName.length() - 1 ? otherwise : fileName.substring(dot + 1).toLowerCase();
    }
}
