/*
 * Lazily loads and caches typefaces from the app's assets and picks the right one for each logical
 * style. Each style maps to one of two font families, chosen by TelenorApplication.isDjuice().
 * Custom views read a ttf_name attribute to get a TtfName, and then receive the matching Typeface
 * through changeTypeFace. All loaded fonts live in one process-wide instance, so each asset is
 * read at most once.
 */
package no.talrimex.faktura.util;

import android.graphics.Typeface;
import android.util.AttributeSet;

import no.talrimex.faktura.TelenorApplication;

/**
 * Util class for setting the fonts which are used through out application.
 *
 */
public class FontManager {

	/**
	 * Implemented by text views that can accept a typeface from changeTypeFace.
	 */
	public interface TelenorTextHolder {
		void changeTypeFace(Typeface typeface);
	}

	/**
	 * Layouts select these constants through the ttf_name attribute by ordinal. Reordering or
	 * inserting constants changes which font existing layouts get.
	 */
	public enum TtfName {
		LIGHT, REGULAR, USAGE, BOLD, LIGHT_PRIMARY, REGULAR_PRIMARY, BOLD_PRIMARY
	}

    private static final String TTF_NAME = "ttf_name";

	/**
	 * Holds the single shared instance, created on the first call to getInstance.
	 */
	private static FontManager mInstance;

    private Typeface mTelenorNormal;
    private Typeface mTelenorLight;
    private Typeface mTelenorBold;
    private Typeface mTogether;

    private Typeface mAvenyRegular;
	private Typeface mAvenyLight;
	private Typeface mAvenyMedium;
	private Typeface mAvenyRBold;

	private Typeface mBrixSlabLight;
	private Typeface mBrixSlabMedium;
	private Typeface mBrixSlabBold;

	private FontManager() {
		// Singleton
	}

    public static FontManager getInstance() {
        if (mInstance == null) {
            mInstance = new FontManager();
        }
        return mInstance;
    }

    /**
     * In the isDjuice branch, REGULAR and BOLD use BrixSlab while the _PRIMARY variants use Aveny.
     * USAGE and REGULAR_PRIMARY both resolve to Aveny Medium. Otherwise, LIGHT and LIGHT_PRIMARY
     * share one face, as do REGULAR and REGULAR_PRIMARY.
     */
    public Typeface getByTtfName(TtfName ttfNameId) {
		switch (ttfNameId) {
		case LIGHT:
            return TelenorApplication.isDjuice() ? getBrixSlabLight() : getTelenorLight();
        case REGULAR:
            return TelenorApplication.isDjuice() ? getBrixSlabMedium() : getTelenorNormal();
		case BOLD:
			return TelenorApplication.isDjuice() ? getBrixSlabBold() : getTelenorBold();
		case USAGE:
            return TelenorApplication.isDjuice() ? getAvenyMedium() : getTogether();

		case LIGHT_PRIMARY:
			return TelenorApplication.isDjuice() ? getAvenyLight() : getTelenorLight();
		case REGULAR_PRIMARY:
			return TelenorApplication.isDjuice() ? getAvenyMedium() : getTelenorNormal();
		case BOLD_PRIMARY:
			return TelenorApplication.isDjuice() ? getAvenyBold() : getTelenorBold();
		default:
			// Should not occur
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Returns at the first attribute whose name is exactly "ttf_name". Its integer value indexes
	 * TtfName.values(), so 2 selects USAGE and a value outside 0 to 6 throws
	 * ArrayIndexOutOfBoundsException. Only when no such attribute exists does it return the
	 * default.
	 */
	public TtfName getTtfNameFromAttributeSet(AttributeSet attrs) {
		for (int i = 0; i < attrs.getAttributeCount(); i++) {
			if (TTF_NAME.equals(attrs.getAttributeName(i))) {
                return TtfName.values()[attrs.getAttributeIntValue(i, 0)];
			}
		}

		return TtfName.REGULAR; // Default value
	}

    /**
     * Resolves the style first and then hands the Typeface to the holder. The holder applies it
     * itself.
     */
    public void changeTypeFace(final TelenorTextHolder typefaced, final TtfName ttfNameId) {
        typefaced.changeTypeFace(getByTtfName(ttfNameId));
    }

    /**
     * Used for the spannable action bar titles built by ActionBarStyler.
     */
    public Typeface getActionBarTypeFace() {
        return TelenorApplication.isDjuice() ? getAvenyMedium() : getTelenorNormal();
    }

    /**
     * Used for the custom main-screen title view.
     */
    public Typeface getActionBarTypeFaceForMainScreen() {
        return TelenorApplication.isDjuice() ? getAvenyMedium() : getTogether();
    }

    /**
     * Each private getter follows the same pattern: it creates the Typeface from the named asset
     * on first use and returns the cached field afterwards. Loading requires
     * TelenorApplication.getContext() to be available.
     */
    private Typeface getTelenorLight() {
        if(mTelenorLight == null) {
            mTelenorLight = Typeface.createFromAsset(TelenorApplication.getContext().getAssets(), "TelenorLight.otf");
        }
        return mTelenorLight;
    }

    private Typeface getTelenorNormal() {
        if(mTelenorNormal == null) {
            mTelenorNormal = Typeface.createFromAsset(TelenorApplication.getContext().getAssets(), "Telenor.otf");
        }
        return mTelenorNormal;
    }

    private Typeface getTelenorBold() {
        if(mTelenorBold == null) {
            mTelenorBold = Typeface.createFromAsset(TelenorApplication.getContext().getAssets(), "Telenor-Bold.otf");
        }
        return mTelenorBold;
    }

    private Typeface getTogether() {
        if(mTogether == null) {
            mTogether = Typeface.createFromAsset(TelenorApplication.getContext().getAssets(), "Together.otf");
        }
        return mTogether;
    }

    private Typeface getAvenyRegural() {
		if(mAvenyRegular == null) {
            mAvenyRegular = Typeface.createFromAsset(TelenorApplication.getContext().getAssets(), "Aveny-T_Regular.otf");
        }
		return mAvenyRegular;
	}
    private Typeface getAvenyLight() {
        if(mAvenyLight == null) {
            mAvenyLight = Typeface.createFromAsset(TelenorApplication.getContext().getAssets(), "Aveny-T_Light.otf");
        }
        return mAvenyLight;
    }

    private Typeface getAvenyMedium() {
        if(mAvenyMedium == null) {
            mAvenyMedium = Typeface.createFromAsset(TelenorApplication.getContext().getAssets(), "Aveny-T_Medium.otf");
        }
        return mAvenyMedium;
    }

    private  Typeface getAvenyBold() {
        if(mAvenyRBold == null) {
            mAvenyRBold = Typeface.createFromAsset(TelenorApplication.getContext().getAssets(), "Aveny-T_Bold.otf");
        }
        return mAvenyRBold;
    }

    private Typeface getBrixSlabLight() {
        if(mBrixSlabLight == null) {
            mBrixSlabLight = Typeface.createFromAsset(TelenorApplication.getContext().getAssets(), "BrixSlab-Light.otf");
        }
        return mBrixSlabLight;
    }

    private Typeface getBrixSlabMedium() {
        if(mBrixSlabMedium == null) {
            mBrixSlabMedium = Typeface.createFromAsset(TelenorApplication.getContext().getAssets(), "BrixSlab-Medium.otf");
        }
        return mBrixSlabMedium;
    }

    private Typeface getBrixSlabBold() {
        if(mBrixSlabBold == null) {
            mBrixSlabBold= Typeface.createFromAsset(TelenorApplication.getContext().getAssets(), "BrixSlab-Bold.otf");
        }
        return mBrixSlabBold;
    }

}
