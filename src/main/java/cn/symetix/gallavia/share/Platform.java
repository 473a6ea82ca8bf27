/*
 * Pairs a share type with its key string, copied into the public name at construction; name can be
 * reassigned later, the type cannot.
 */
package cn.symetix.gallavia.share;

/**
 * One share target of the share sheet (PlatformGridView): its type, and its name, the type's key,
 * which the share screens get back as "thirdname" and map to the type again.
 */
public class Platform {
	public String name;
	private PlatformGridView.SharePlatformType mType;

	public Platform(PlatformGridView.SharePlatformType type) {
		mType = type;
		name = type.getValue();
	}

	public String getName() {
		return name;
	}

	public PlatformGridView.SharePlatformType getType() {
		return mType;
	}
}
