// Stand-in for the app server's upload of a recorded work (upload_upload), in the two steps that
// SongUploadTask sends: the work's details ("bzid", "content", "media", "size"; signed-in
// only) answered with an upload id and the slice size, then the file's slices ("upid", "index",
// "total", the "file" part). When every slice is in and their bytes add up to the size, the work
// is added to the store as the signed-in user's newest work (so my zone and the hot lists show
// it); each slice's answer counts the slices received, the last one's carries the work's tid.
package standin;

import com.garretra.kshare.API.UrlKey;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecordRoutes {

	/** Bytes a slice, as the server asks. */
	static final int SLICE = 64 * 1024;

	static void register(final ApiServer server) {
		final Store store = server.store;
		final Map<String, JSONObject> uploads = new HashMap<String, JSONObject>();

		server.route(UrlKey.UPLOAD_UPLOAD, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				String upid = req.param("upid");
				if (upid == null) {
					String uid = req.signedIn();
					if (Store.find(store.songs, "id", req.param("bzid", "")) == null) {
						throw new ApiServer.ApiError(404, "伴奏不存在");
					}
					JSONObject upload = new JSONObject().put("uid", uid).put("bzid", req.param("bzid"))
							.put("content", req.param("content", "")).put("media", req.param("media", "a"))
							.put("size", Long.parseLong(req.param("size", "0"))).put("received", 0L)
							.put("slices", new JSONArray());
					synchronized (uploads) {
						upid = store.newId("up");
						uploads.put(upid, upload);
					}
					return new JSONObject().put("upid", upid).put("slice", SLICE);
				}
				JSONObject upload;
				synchronized (uploads) {
					upload = uploads.get(upid);
				}
				byte[] file = req.files.get("file");
				if (upload == null || file == null) {
					throw new ApiServer.ApiError(404, "上传不存在");
				}
				int total = req.intParam("total", 1);
				JSONObject answer = new JSONObject();
				synchronized (upload) {
					JSONArray slices = upload.getJSONArray("slices");
					String index = req.param("index", "");
					boolean seen = false;
					for (int i = 0; i < slices.length(); i++) {
						seen |= index.equals(slices.getString(i));
					}
					if (!seen) {
						slices.put(index);
						upload.put("received", upload.getLong("received") + file.length);
					}
					answer.put("received", slices.length()).put("total", total);
					if (slices.length() == total && upload.getLong("received") == upload.getLong("size")
							&& !upload.has("tid")) {
						upload.put("tid", addWork(store, upload));
					}
					if (upload.has("tid")) {
						answer.put("tid", upload.getString("tid"));
					}
				}
				return answer;
			}
		});
	}

	private static String addWork(Store store, JSONObject upload) throws Exception {
		String tid = store.newId("");
		JSONObject work = new JSONObject().put("tid", tid).put("uid", upload.getString("uid"))
				.put("song", upload.getString("bzid")).put("type", "first")
				.put("content", upload.getString("content")).put("media", upload.getString("media"))
				.put("addtime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()))
				.put("listens", 0).put("likes", new JSONArray()).put("selected", false)
				.put("size", upload.getLong("size"));
		synchronized (store.works) {
			store.works.add(work);
		}
		return tid;
	}
}
