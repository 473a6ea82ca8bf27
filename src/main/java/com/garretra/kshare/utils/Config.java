package com.garretra.kshare.utils;

/**
 * 歌词显示配置: the default look of the lyric views before density scaling.
 */
public class Config {

	/**
	 * 0 left, 1 centre, 2 right (see LyricView.getLyricOffsetX).
	 */
	public static final int manual_lyric_align_type = 1;

	/**
	 * Lyric font size on the player screens, in unscaled units.
	 */
	public static final int manual_lyrics_font_size = 16;

	/**
	 * Lyric font size on the record screens, a little larger as the singer reads along.
	 */
	public static final int record_manual_lyrics_font_size = 18;

	/**
	 * 逐字效果: colour the current line word by word as it is sung.
	 */
	public static final boolean manual_lyrics_literal_mode = true;
}
