/*
 * Template banner view that lays out a native ad in code. The layout has an action button, an
 * icon, and a text column. The column holds a title and domain header, a large image, body text,
 * and a bottom row with the call-to-action text and the age label. initLayout builds this tree
 * once and keeps it hidden. setAd binds a new ad through the template, hides the text parts for
 * image ads, shows either the button or the text call to action, and reveals the content.
 * onMeasure then sets the margins and the large image's size from the layout helper and the close
 * mode set by setPromoBannerType.
 */
package com.yandex.mobile.ads.nativeads.template;

import android.content.Context;
import android.os.Build;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yandex.mobile.ads.nativeads.CallToAction;
import com.yandex.mobile.ads.nativeads.ExtendedAdAssets;
import com.yandex.mobile.ads.nativeads.NativeAdException;
import com.yandex.mobile.ads.nativeads.NativeAdImage;
import com.yandex.mobile.ads.nativeads.NativeAdView;
import com.yandex.mobile.ads.nativeads.NativeAdViewBinder;
import com.yandex.mobile.ads.nativeads.NativeGenericAd;
import com.yandex.mobile.ads.nativeads.TemplateNativeAd;
import com.yandex.mobile.ads.nativeads.template.appearance.ButtonAppearance;
import com.yandex.mobile.ads.nativeads.template.appearance.PromoBannerAppearance;
import com.yandex.mobile.ads.nativeads.template.styling.AppearanceStyler;
import com.yandex.mobile.ads.util.DisplayUtils;

public final class NativePromoBannerView extends NativeAdView<NativeAdViewBinder> {

    /**
     * The default appearance is built once in initLayout, and the sizes, margins and text styles
     * below come from it.
     */
    private PromoBannerAppearance appearance;
    private AppearanceStyler textStyler;

    private LinearLayout contentLayout;

    private ExtendedAdAssets adAssets;
    private ImageView iconView;

    private TextView domainView;

    private TextView actionTextView;
    private TextView ageView;

    private TextView titleView;
    private ImageView imageView;
    private TextView bodyView;
    private Button actionButton;

    /**
     * setAd compares the new ad with this one by reference to skip rebinding the same ad.
     */
    private NativeGenericAd ad;

    /**
     * Null until the first setAd, which makes onMeasure skip all custom sizing.
     */
    private PromoBannerLayoutHelper layoutHelper;
    /**
     * Defaults to closable; onMeasure hides the action view only for NON_CLOSABLE.
     */
    private CloseMode bannerType = CloseMode.CLOSABLE;

    /**
     * Holds the icon and large image views; setAd moves it from the old ad to the new one.
     */
    private PromoImageLoadingListener imageListener;

    public enum CloseMode {
        CLOSABLE,
        NON_CLOSABLE,
    }

    public NativePromoBannerView(Context context) {
        super(context);
        initLayout();
    }

    public NativePromoBannerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public NativePromoBannerView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout();
    }

    /**
     * Builds a single-line text view that ends in an ellipsis, styled from a button appearance;
     * used for the call-to-action text and the age label.
     */
    private TextView createTextView(ButtonAppearance appearance) {
        TextView titleView = new TextView(getContext());
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setMaxLines(1);
        textStyler.applyTextAppearance(titleView, appearance.getTextAppearance());
        return titleView;
    }

    /**
     * Every constructor calls this, so every instance builds the same tree, and the content stays
     * GONE until setAd shows it.
     */
    private void initLayout() {
        appearance = new PromoBannerAppearance.Builder().build();
        textStyler = new AppearanceStyler();

        // Root content layout
        LinearLayout contentLayout = new LinearLayout(getContext());
        contentLayout.setOrientation(LinearLayout.HORIZONTAL);
        contentLayout.setGravity(Gravity.CENTER_VERTICAL);
        contentLayout.setBaselineAligned(false);

        // Action button
        Button actionButton;
        // borderlessButtonStyle exists from API 11; older platforms get the default button style.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // noinspection AndroidLintInlinedApi
            actionButton = new Button(getContext(),
                    null,
                    android.R.attr.borderlessButtonStyle);
        } else {
            actionButton = new Button(getContext());
        }
        // The button is at least 32 dp wide, and onMeasure subtracts the same 32 dp for the button
        // when it computes the image width.
        int minButtonWidth = DisplayUtils.dpToPx(getContext(), 32);
        // View and TextView keep separate minimum widths, so both are set to the same value.
        actionButton.setMinimumWidth(minButtonWidth);
        actionButton.setMinWidth(minButtonWidth);

        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // 15 dp above and below the button, the same as the vertical margins onMeasure gives the
        // content layout.
        int buttonVerticalMargin = DisplayUtils.dpToPx(getContext(), 15);
        buttonLayoutParams.topMargin = buttonVerticalMargin;
        buttonLayoutParams.bottomMargin = buttonVerticalMargin;
        actionButton.setLayoutParams(buttonLayoutParams);

        ButtonBackgroundDrawable buttonBackground = new ButtonBackgroundDrawable(getContext());
        // setBackground exists from API 16; earlier versions use the deprecated setter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            actionButton.setBackground(buttonBackground);
        } else {
            // noinspection deprecation
            actionButton.setBackgroundDrawable(buttonBackground);
        }
        this.actionButton = actionButton;

        // Icon holder
        ImageView icon = new ImageView(getContext());
        // The icon's dimensions and side margins are converted from the appearance's dp values to
        // pixels.
        int iconViewWidth = DisplayUtils.dpToPx(getContext(), appearance.getImageAppearance().getWidthConstraint().getValue());
        int iconViewHeight= DisplayUtils.dpToPx(getContext(), appearance.getImageAppearance().getWidthConstraint().getValue());
        int iconLeftMargin = DisplayUtils.dpToPx(getContext(), appearance.getBannerAppearance().getImageMargins().getLeft());
        int iconRightMargin = DisplayUtils.dpToPx(getContext(), appearance.getBannerAppearance().getImageMargins().getRight());
        LinearLayout.LayoutParams iconLayoutParams = new LinearLayout.LayoutParams(iconViewWidth, iconViewHeight);

        iconLayoutParams.leftMargin = iconLeftMargin;
        iconLayoutParams.rightMargin = iconRightMargin;
        // CENTER_CROP fills the fixed icon box and crops whatever falls outside it, keeping the
        // image's proportions.
        icon.setAdjustViewBounds(true);
        icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        icon.setLayoutParams(iconLayoutParams);
        iconView = icon;

        // Text layout
        LinearLayout textLayout = new LinearLayout(getContext());
        textLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        textLayout.setOrientation(LinearLayout.VERTICAL);
        textLayout.setGravity(Gravity.CENTER_VERTICAL);

        // Header layout
        LinearLayout headerLayout = new LinearLayout(getContext());
        headerLayout.setGravity(Gravity.END);
        headerLayout.setOrientation(LinearLayout.HORIZONTAL);
        headerLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Title holder
        TextView titleView = new TextView(getContext());
        // Zero width with weight 1 makes the title take whatever width the domain view leaves in
        // the header row.
        LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        titleLayoutParams.weight = 1;
        titleView.setLayoutParams(titleLayoutParams);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setMaxLines(1);
        textStyler.applyTextAppearance(titleView, appearance.getTitleAppearance());
        this.titleView = titleView;

        // Domain name holder
        TextView domainView = new TextView(getContext());
        domainView.setEllipsize(TextUtils.TruncateAt.END);
        domainView.setMaxLines(1);
        // The filter also applies to setText, so a 14-character domain is kept as its first 10
        // characters.
        domainView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});

        LinearLayout.LayoutParams domainLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // Stretches the domain view to the full height of the header row beside the title.
        domainLayoutParams.gravity = Gravity.FILL_VERTICAL;
        domainLayoutParams.leftMargin = DisplayUtils.dpToPx(getContext(), 4);
        domainView.setLayoutParams(domainLayoutParams);
        textStyler.applyTextAppearance(domainView, appearance.getDomainAppearance());
        this.domainView = domainView;

        headerLayout.addView(this.titleView);
        headerLayout.addView(this.domainView);

        // Bottom bar layout
        LinearLayout bottomLayout = new LinearLayout(getContext());
        LinearLayout.LayoutParams bottomLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        bottomLayoutParams.topMargin = DisplayUtils.dpToPx(getContext(), 3);
        bottomLayout.setLayoutParams(bottomLayoutParams);
        bottomLayout.setOrientation(LinearLayout.HORIZONTAL);

        // Action text holder
        LinearLayout.LayoutParams actionTextParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // Leaves a 30 dp gap between the call-to-action text and the age label.
        actionTextParams.rightMargin = DisplayUtils.dpToPx(getContext(), 30);
        actionTextView = createTextView(appearance.getCallToActionAppearance());
        bottomLayout.addView(actionTextView, actionTextParams);

        // Age holder
        ageView = createTextView(appearance.getAgeAppearance());
        bottomLayout.addView(ageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        ImageView imageView = new ImageView(getContext());
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // These width-filling params only hold until the first measure after an ad is set;
        // onMeasure then replaces them.
        LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        imageView.setLayoutParams(imageLayoutParams);
        this.imageView = imageView;

        // Body holder
        TextView bodyView = new TextView(getContext());
        bodyView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        textStyler.applyTextAppearance(bodyView, appearance.getBodyAppearance());
        this.bodyView = bodyView;

        // The column runs top to bottom: header, large image, body, bottom row.
        textLayout.addView(headerLayout);
        textLayout.addView(this.imageView);
        textLayout.addView(this.bodyView);
        textLayout.addView(bottomLayout);

        // The row runs left to right: action button, icon, text column.
        contentLayout.addView(this.actionButton);
        contentLayout.addView(this.iconView);
        contentLayout.addView(textLayout);

        this.contentLayout = contentLayout;
        // Hidden until setAd binds an ad, so a banner without an ad shows none of these views.
        this.contentLayout.setVisibility(GONE);
        addView(this.contentLayout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Created after both image views exist, because the listener takes them as arguments;
        // setAd registers it with each ad.
        this.imageListener = new PromoImageLoadingListener(iconView, imageView);
        // Styles this view itself from the banner appearance once its children are in place.
        textStyler.applyBannerAppearance(this, this.appearance.getBannerAppearance());
    }

    TextView getDomainView() {
        return domainView;
    }

    TextView getBodyView() {
        return bodyView;
    }

    TextView getAgeView() {
        return ageView;
    }

    /**
     * Returns the text view for a TEXT call to action and the button otherwise, including before
     * any ad is set. Button extends TextView, so both fit the return type.
     */
    TextView getActionView() {
        TextView actionView = this.actionButton;

        if (adAssets != null) {
            final CallToAction firstAction = adAssets.getCallToAction();

            if (firstAction != null && CallToAction.Type.TEXT == firstAction.getType()) {
                actionView = actionTextView;
            }
        }

        return actionView;
    }

    ImageView getImageView() {
        return imageView;
    }

    TextView getTitleView() {
        return titleView;
    }

    ImageView getIconView() {
        return iconView;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Before any ad is set, measurement goes straight to the default with the initial layout
        // params.
        if (null != layoutHelper) {
            final int availableWidth = View.MeasureSpec.getSize(widthMeasureSpec);

            final View actionView = getActionView();
            // Only NON_CLOSABLE forces the action view to GONE; otherwise it keeps the visibility
            // that setAd gave it.
            final boolean isVisible = CloseMode.NON_CLOSABLE != bannerType;
            actionView.setVisibility(isVisible ? actionView.getVisibility() : View.GONE);

            final int left;
            // The left padding depends on the helper and the close mode, while the right padding
            // always applies.
            if (layoutHelper.hasLeftPadding(bannerType)) {
                left = DisplayUtils.dpToPx(getContext(), appearance.getBannerAppearance().getContentPadding().getLeft());
            } else {
                left = 0;
            }
            final int right = DisplayUtils.dpToPx(getContext(), appearance.getBannerAppearance().getContentPadding().getRight());
            final int top = DisplayUtils.dpToPx(getContext(), 15);
            final int bottom = DisplayUtils.dpToPx(getContext(), 15);

            final FrameLayout.LayoutParams newParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);

            newParams.leftMargin = left;
            newParams.rightMargin = right;
            newParams.topMargin = top;
            newParams.bottomMargin = bottom;
            // The content layout gets fresh params on each measure pass, with 15 dp top and bottom
            // margins.
            contentLayout.setLayoutParams(newParams);
            contentLayout.invalidate();

            // An ad that is not an image ad gets a 0 by 0 large image, so the image takes no
            // space.
            int newImgWidth = 0;
            int newImgHeight = 0;

            LinearLayout.LayoutParams newImageParams =
                    new LinearLayout.LayoutParams(newImgWidth, newImgHeight);

            if (layoutHelper.isImageAd()) {
                NativeAdImage nativeAdImage = adAssets.getImage();
                final int originalWidth = nativeAdImage.getWidth();
                final int originalHeight = nativeAdImage.getHeight();

                final HorizontalOffset contentPadding = appearance.getBannerAppearance().getContentPadding();
                final int rightPadding = DisplayUtils.dpToPx(getContext(), contentPadding.getRight());
                final int leftPadding = DisplayUtils.dpToPx(getContext(), contentPadding.getLeft());

                // The image width is the available width, minus either the 32 dp button allowance
                // or the left padding, minus the right padding. At density 3 with a button and a
                // right padding of 16 dp, 1080 px gives 1080 - 96 - 48 = 936 px.
                newImgWidth = availableWidth -
                        (layoutHelper.hasActionButton(bannerType)
                                ? DisplayUtils.dpToPx(getContext(), 32)
                                : leftPadding) -
                        rightPadding;

                // The height keeps the source's aspect ratio: a 600x300 source at 936 px wide gets
                // round(300 * 1.56) = 468 px. A zero source width keeps the source size as it is
                // and avoids dividing by zero.
                if (originalWidth != 0) {
                    newImgHeight = Math.round(originalHeight * ((float) newImgWidth / originalWidth));
                } else {
                    newImgWidth = originalWidth;
                    newImgHeight = originalHeight;
                }

                newImageParams = new LinearLayout.LayoutParams(newImgWidth, newImgHeight);
            }

            imageView.setLayoutParams(newImageParams);
        }

        // super runs last so that it measures with the params set above.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setAd(final NativeGenericAd pNativeAd) {
        final NativeGenericAd previousNativeAd = ad;
        try {
            // Only a different ad object is bound; passing the current ad again does nothing.
            if (previousNativeAd != pNativeAd) {
                if (null != this.ad) {
                    // Detaches the listener from the previous ad so that ad's image loads no
                    // longer reach these views.
                    this.ad.removeImageLoadingListener(this.imageListener);
                }
                pNativeAd.addImageLoadingListener(this.imageListener);
                this.ad = pNativeAd;
                // The ad's assets must be ExtendedAdAssets, and the ad itself must be a
                // TemplateNativeAd for the binding cast below.
                adAssets = (ExtendedAdAssets) pNativeAd.getAdAssets();

                // Replaced for every new ad; onMeasure reads it together with adAssets.
                layoutHelper = new PromoBannerLayoutHelper(adAssets);

                ((TemplateNativeAd) pNativeAd).bindTemplateView(this);

                // These run after bindTemplateView, so for image ads the title, body, icon, action
                // text and age are hidden whatever the binding did. For other ads each view keeps
                // its current visibility.
                final boolean isImageAd = layoutHelper.isImageAd();
                titleView.setVisibility(isImageAd ? GONE : titleView.getVisibility());
                bodyView.setVisibility(isImageAd ? GONE : bodyView.getVisibility());
                iconView.setVisibility(isImageAd ? GONE : iconView.getVisibility());

                actionTextView.setVisibility(isImageAd ? GONE : actionTextView.getVisibility());
                ageView.setVisibility(isImageAd ? GONE : ageView.getVisibility());

                final CallToAction firstAction = adAssets.getCallToAction();

                // Exactly one action view shows: the button for an IMAGE call to action and the
                // text for TEXT. With no call to action, neither is shown. This overrides the
                // image-ad setting for actionTextView above.
                final boolean buttonViewVisible = firstAction != null
                        && CallToAction.Type.IMAGE == firstAction.getType();

                actionButton.setVisibility(buttonViewVisible ? VISIBLE : GONE);

                final boolean textViewVisible = firstAction != null
                        && CallToAction.Type.TEXT == firstAction.getType();
                actionTextView.setVisibility(textViewVisible ? VISIBLE : GONE);

                // The content is shown only after every binding step. A NativeAdException from an
                // earlier step skips this, while the new ad and listener stay attached.
                contentLayout.setVisibility(VISIBLE);
                // The listener is updated last, once it is registered with the new ad and the
                // content is visible.
                this.imageListener.update();
            }
        } catch (NativeAdException ignored) {
        }
    }

    public void setPromoBannerType(final CloseMode pBannerType) {
        // Takes effect on the next measure pass; this setter does not request a new layout.
        bannerType = pBannerType;
    }
}
