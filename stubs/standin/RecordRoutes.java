// Stand-in for the app server's upload of a recorded work (upload_upload), in the two steps that
// SongUploadTask sends: the work's details ("bzid", "content", "media", "size", "isinvite" 1 for
// a chorus invite, "yqid" for a chorus sung to that invite; signed-in only) answered with an
// upload id and the slice size, then the file's slices ("upid", "index", "total", the "file"
// part). When every slice is in and their bytes add up to the size, the work
// is added to the store as the signed-in user's newest work (so my zone and the hot lists show
// it) and the file the app sent is kept as its take (Store.takes; SongRoutes serves it at the
// work's song address); each slice's answer counts the slices received, the last one's carries
// the work's tid and the work itself ("weibo"). A cover chosen for the work is posted after
// (album_fc_addcover), kept with the pictures and served as the work's cover (album_fc_cover).
package standin;

import com.garretra.kshare.API.UrlKey;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecordRoutes {

	/** Bytes a slice, as the server asks. */
	static final int SLICE = 64 * 1024;

	static void register(final ApiServer server) {
		final Store store = server.store;
		final Map<String, JSONObject> uploads = new HashMap<String, JSONObject>();
		// each upload's slices received, by their index
		final Map<String, TreeMap<Integer, byte[]>> slicesOf = new HashMap<String, TreeMap<Integer, byte[]>>();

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
							.put("invite", "1".equals(req.param("isinvite"))).putOpt("combined", req.param("yqid"));
					synchronized (uploads) {
						upid = store.newId("up");
						uploads.put(upid, upload);
						slicesOf.put(upid, new TreeMap<Integer, byte[]>());
					}
					return new JSONObject().put("upid", upid).put("slice", SLICE);
				}
				JSONObject upload;
				TreeMap<Integer, byte[]> slices;
				synchronized (uploads) {
					upload = uploads.get(upid);
					slices = slicesOf.get(upid);
				}
				byte[] file = req.files.get("file");
				if (upload == null || file == null) {
					throw new ApiServer.ApiError(404, "上传不存在");
				}
				int total = req.intParam("total", 1);
				JSONObject answer = new JSONObject();
				synchronized (upload) {
					int index = req.intParam("index", 0);
					if (!slices.containsKey(index)) {
						slices.put(index, file);
						upload.put("received", upload.getLong("received") + file.length);
					}
					answer.put("received", slices.size()).put("total", total);
					if (slices.size() == total && upload.getLong("received") == upload.getLong("size")
							&& !upload.has("tid")) {
						ByteArrayOutputStream take = new ByteArrayOutputStream();
						for (byte[] slice : slices.values()) {
							take.write(slice);
						}
						upload.put("tid", addWork(store, upload, take.toByteArray()));
					}
					if (upload.has("tid")) {
						String tid = upload.getString("tid");
						answer.put("tid", tid).put("weibo", WorkRoutes.workJson(store, Store.find(store.works, "tid", tid)));
					}
				}
				return answer;
			}
		});

		// the cover chosen for a work just uploaded ("fcid", the "image" part)
		server.route(UrlKey.ALBUM_FC_ADDCOVER, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				req.signedIn();
				String fcid = req.param("fcid", "");
				byte[] image = req.files.get("image");
				if (Store.find(store.works, "tid", fcid) == null || image == null) {
					throw new ApiServer.ApiError(404, "作品不存在");
				}
				synchronized (store.pictures) {
					store.pictures.put("cover" + fcid, image);
				}
				return new JSONObject().put("fcid", fcid);
			}
		});

		// a work's cover ("fcid"): the one chosen for it, else a placeholder
		server.route(UrlKey.ALBUM_FC_COVER, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				byte[] cover = store.pictures.get("cover" + req.param("fcid", ""));
				return cover != null ? new ApiServer.Media("image/jpeg", cover) : Placeholders.png(req.host + req.path + req.query);
			}
		});
	}

	private static String addWork(Store store, JSONObject upload, byte[] take) throws Exception {
		String tid = store.newId("");
		JSONObject work = new JSONObject().put("tid", tid).put("uid", upload.getString("uid"))
				.put("song", upload.getString("bzid")).put("type", "first")
				.put("content", upload.getString("content")).put("media", upload.getString("media"))
				.put("addtime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()))
				.put("listens", 0).put("likes", new JSONArray()).put("selected", false)
				.put("size", upload.getLong("size")).put("invite", upload.getBoolean("invite"))
				.putOpt("combined", upload.opt("combined"));
		synchronized (store.takes) {
			store.takes.put(tid, take);
		}
		synchronized (store.works) {
			store.works.add(work);
		}
		return tid;
	}
}
