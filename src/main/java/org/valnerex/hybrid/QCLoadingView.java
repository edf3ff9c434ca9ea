package org.valnerex.hybrid;

import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

/**
 * Android specific view for showing a loading graphic provided by the "gear" drawable resource.
 * 
 * @see org.valnerex.hybrid.QCView
 */
public class QCLoadingView extends FrameLayout implements QCView {

	static {
		// Registration runs only when this class is first initialized; until then the "Loading"
		// type is unknown to QCViewsPlugin.
		QCViewsPlugin.registerViewType("Loading", QCLoadingView.class);
	}

	int settingsHashCode = 0;
	/**
	 * QCViewComparator sorts ascending, so this view sorts after any view with a smaller z-index.
	 */
	int zIndex = 999999; // Should force the loading view to the front of the list.
	HashMap<String, Object> currentSettings;
	AnimationDrawable animation;

	/**
	 * Blank Constructor, uses the running QCAndroid instance as the context.
	 */
	public QCLoadingView() {
		super(QCAndroid.getInstance());
	}

	/**
	 * Constructor used when we know what activity created us.
	 * 
	 * @param context
	 *            The Context/Activity that created this element, usually a QCAndroid object.
	 */
	public QCLoadingView(QCAndroid context) {
		super(context);
	}

	/**
	 * Constructor used when we know what activity created us and which settings it starts with.
	 * 
	 * @param context
	 *            The Context/Activity that created this element, usually a QCAndroid object.
	 * @param settings
	 *            The initial settings of this view.
	 */
	public QCLoadingView(QCAndroid context, HashMap<String, Object> settings) {
		super(context);
		// settingsHashCode stays 0 here, but currentSettings is set, so a later configure with
		// equal settings is skipped as unchanged.
		currentSettings = settings;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.valnerex.hybrid.QCView#configure(java.util.HashMap)
	 */
	@Override
	public Object configure(HashMap<String, Object> settings) {
		// Skip the update when the settings didn't change.
		int newHashCode = settings.toString().hashCode();
		// Either a matching toString hash or map equality counts as unchanged.
		if (currentSettings != null && (newHashCode == settingsHashCode || currentSettings.equals(settings))) {
			QCConsole.log("LoadingView", "Tried to set settings, but they were the same as the previous settings." + " QCViewGroup");
			return true;// Might be an error, but we'll live.
		}

		// Only "clear", "transparent", "white" and "black" are recognized; other values leave the
		// background as it was.
		String backgroundColor = ((String) settings.get("backgroundColor"));

		// All Views need to set this to work, so make sure it doesn't get missed.
		setLayoutParams(LayoutParamsFactory.build(settings));

		if (backgroundColor != null) {
			if (backgroundColor.equals("clear") || backgroundColor.equals("transparent")) {
				setBackgroundColor(Color.TRANSPARENT);
			} else if (backgroundColor.equals("white")) {
				setBackgroundColor(Color.WHITE);
			} else if (backgroundColor.equals("black")) {
				setBackgroundColor(Color.BLACK);
			}
		}

		String backImage = ((String) settings.get("background"));

		if (backImage != null && !backImage.isEmpty()) {
			try {
				if (backImage.startsWith("file://")) {
					// URL is bound to fail if it starts with file://
					URI uri = new URI(backImage);
					File file = new File(uri);
					FileInputStream fileStream = new FileInputStream(file);
					BitmapDrawable background = new BitmapDrawable(QCAndroid.getInstance().getResources(), fileStream);
					fileStream.close();
					setBackgroundDrawable(background);
				} else {
					URL parsedURL = new URL(backImage);

					URLConnection connection = parsedURL.openConnection();
					BufferedInputStream biStream = new BufferedInputStream(connection.getInputStream());

					BitmapDrawable background = new BitmapDrawable(QCAndroid.getInstance().getResources(), biStream);
					biStream.close();
					setBackgroundDrawable(background);
				}

			} catch (Exception e) {
				// Any failure while loading the image keeps the previous background, and configure
				// carries on.
				QCConsole.log("QCLoadingView", "Problem with background: " + backImage);
			}
		}

		String visibilityVal = (String) settings.get("visibility");
		// The settings must contain "visibility"; any value other than "invisible" or "gone" makes
		// the view visible.
		if (visibilityVal.equals("invisible")) {
			setVisibility(INVISIBLE);
		} else if (visibilityVal.equals("gone")) {
			setVisibility(GONE);
		} else {
			// This should also cover the visible case.
			setVisibility(VISIBLE);
		}

		// Layout of the animated gear.
		HashMap loadSettings = (HashMap) settings.get("loadSettings");

		// Load animation
		animation = new AnimationDrawable();
		// Each accepted configure replaces the earlier gear with a new one.
		ImageView gear = new ImageView(QCAndroid.getInstance());
		Drawable actual = QCAndroid.R().getDrawable(
				QCAndroid.R().getIdentifier("gear", "drawable", QCAndroid.getInstance().getActualPackageName()));
		// Single frame shown for 100 ms.
		animation.addFrame(actual, 100);
		gear.setBackgroundDrawable(animation);
		gear.setLayoutParams(LayoutParamsFactory.build(loadSettings));

		removeAllViews();
		addView(gear);
		animation.start();
		// Recorded only after a full pass, so an early return or exception leaves the previous
		// values.
		this.settingsHashCode = newHashCode;
		currentSettings = settings;
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.valnerex.hybrid.QCView#getCurrentSettings()
	 */
	@Override
	public HashMap<String, Object> getCurrentSettings() {
		return currentSettings;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.valnerex.hybrid.QCView#getZIndex()
	 */
	@Override
	public int getZIndex() {
		return zIndex;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.valnerex.hybrid.QCView#receiveMessage(java.util.HashMap)
	 */
	@Override
	public void receiveMessage(HashMap<Object, Object> settings) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.valnerex.hybrid.QCView#setZIndex(int)
	 */
	@Override
	public void setZIndex(int zIndex) {
		this.zIndex = zIndex;
	}
}
