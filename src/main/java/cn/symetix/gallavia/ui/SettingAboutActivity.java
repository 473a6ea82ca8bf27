package cn.symetix.gallavia.ui;

/**
 * The settings' about, privacy and recommend pages are the in-app web page SimpleWebView, under
 * this name: with no url it shows the about page (setting_about_html_path), with a url that page.
 * Its launch(Context, title, url[, showTitle]) is SimpleWebView's, which opens SimpleWebView.
 */
public class SettingAboutActivity extends SimpleWebView {
}
