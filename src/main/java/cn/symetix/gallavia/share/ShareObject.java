/*
 * Builds a serializable payload for sharing a room to a third-party platform. Both Room
 * constructors set the platform, info type, room id, title, owner nickname and picture, and call
 * initShareContent last, since its lookup needs mType and mInfoType already set.
 */
package cn.symetix.gallavia.share;

import android.text.TextUtils;

import cn.symetix.gallavia.room.message.User;

import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.requestobjs.ThirdConfig;
import com.garretra.kshare.requestobjs.ThirdConfig.ThirdInfo;
import com.garretra.kshare.requestobjs.ThirdConfig.ThirdInfoType;
import com.garretra.kshare.requestobjs.ThirdConfig.ThirdType;

import java.io.Serializable;

public class ShareObject implements Serializable {
	private static final long serialVersionUID = -2160934415820401788L;

	public String shareContent		= "";	// 分享内容
	public String picDefaultUrl		= "";	// 原始网络路径
	public String picUrl			= "";	// 替代图片路径
	public String picPath			= "";	// 图片本地路径
	public String shareUrl			= "";	// 网页分享URL
	public String id				= "";   // 唯一标示ID 可以是ROOMID ID的类型根据类型而定
	public String shareTitle		= "";
	public ThirdType mType;
	public ThirdConfig.ThirdInfoType mInfoType;
	public String shareNikeName = "";
	
	public ShareObject()
	{
		
	}

	public ShareObject(Room room, ThirdInfoType infotype, String content) {

		// Gives the caller's room an empty owner when it has none, so the nickname and face reads
		// below do not fail; the passed room itself is changed.
		if(room.owner == null){
			room.owner = new User();
		}
		this.mType = ThirdType.SINA;
		this.mInfoType = infotype;
		this.shareContent = content;
		this.id = room.rid;
		this.shareTitle = OnekeyShare.shareTitle;
		this.shareNikeName = room.owner.mNickname;
		
		// An empty or null pic_mid falls back to the owner's face.
		if(TextUtils.isEmpty(room.pic_mid))
		{
			picDefaultUrl = room.owner.mFace;
		}
		else
		{
			picDefaultUrl = room.pic_mid;
		}
		this.initShareContent(content, room, null);
	}
	
	
	public ShareObject(Room room, ThirdInfoType infotype, String content, ThirdType third, String rank)
	{
		if(room.owner == null){
			room.owner = new User();
		}
		// A null or None platform falls back to SINA, matching the three-argument constructor.
		if(third != null && third != ThirdType.None)
		{
			this.mType = third;
		}
		else
		{
			mType = ThirdType.SINA;
		}
		this.mInfoType = infotype;
		this.id = room.rid;
		this.shareTitle = OnekeyShare.shareTitle;
		this.shareNikeName = room.owner.mNickname;
		if(TextUtils.isEmpty(room.pic_mid))
		{
			picDefaultUrl = room.owner.mFace;
		}
		else
		{
			picDefaultUrl = room.pic_mid;
		}
		
		this.initShareContent(content, room, rank);
	}
	
	private void initShareContent(String def, Room room, String rank)
	{
		// 判断是否有引导语
		ThirdInfo info = ThirdConfig.getThirdInfo(mType, mInfoType);
		// Without a ThirdInfo for this pair, picUrl keeps its empty default and the passed text
		// becomes the content.
		if(info != null)
		{
			shareContent = info.formatMsg(room, rank);
			picUrl = info.imgurl;
		}
		else
		{
			this.shareContent = def;
		}
	}
}
