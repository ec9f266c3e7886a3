/*
 * Fragment that slides a panel in at one screen edge and holds a child fragment plus an optional
 * extra view above or beside it. The constructor inflates a horizontal or vertical layout
 * according to the gravity and picks the matching containers and fly-in/fly-out animations. Resume
 * and pause flip the shown flag, animate the container and post a show or hide task to the UI
 * thread. setChild swaps the child fragment into the content container only while the flyout view
 * is on screen. setParentFragment hands a new parent on to the child through ChildAttacher.
 */
package de.talnolor.android.livemap;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import de.talnolor.android.tim.R;
import de.talnolor.framework.TalnolorContext;
import de.talnolor.framework.TalnolorFragment;

public class FlyoutView extends TalnolorFragment {

    /**
     * The parent view that contains all views.
     */
    private View flyoutView;

    /**
     * The layout that contains the additional content and the content
     * itself on top of each other.
     */
    private ViewGroup contentContainer;

    /**
     * The layout container that contains the fragment (or the content)
     */
    LinearLayout contentView2;

    /**
     * The layout container for additional content
     */
    private LinearLayout additionalContainer;

    /**
     * Loaded in setupLayout from the resource set that matches the gravity; contentContainer is
     * the view they animate.
     */
    private Animation flyInAnimation;
    private Animation flyOutAnimation;

    /**
     * The direction and the gravity (the layout gravity) of some animations, mode and some ui elements.
     */
    private int gravity = Gravity.BOTTOM;

    /**
     * The child view
     */
    TalnolorFragment child = null;

    /**
     * Indicates if the flyout is shown or not
     */
    private boolean shown = false;

    /**
     * Indicates wheter the flyout should be invisible or "gone" on close
     */
    boolean invisibleOnHide = true;

    /**
     * Gravity decides the layout, containers and animations; any value other than TOP, LEFT or
     * RIGHT is stored as BOTTOM, so the gravity field can differ from the argument.
     */
    public FlyoutView(TalnolorContext context, int gravity) {
        super(context);
        this.gravity = gravity;
        setupLayout();
    }

    private void setupLayout() {

        // Load the layout form resources
        if (gravity == Gravity.RIGHT || gravity == Gravity.LEFT) {
            flyoutView = LayoutInflater.from(talnolorContext.getContext()).inflate(R.layout.haf_map_flyout_horizontal, null);
        } else {
            flyoutView = LayoutInflater.from(talnolorContext.getContext()).inflate(R.layout.haf_map_flyout_vertical, null);
        }


        switch (gravity) {
            case Gravity.TOP:
                contentContainer = (LinearLayout) flyoutView.findViewById(R.id.haf_map_flyout_vertical_top);
                contentContainer.setVisibility(View.VISIBLE);
                additionalContainer = (LinearLayout) flyoutView.findViewById(R.id.haf_map_flyout_additional_content_top);
                contentView2 = (LinearLayout) flyoutView.findViewById(R.id.haf_map_flyout_content_top);
                flyInAnimation = AnimationUtils.loadAnimation(talnolorContext.getContext(), R.anim.haf_map_flyin_animation_top);
                flyOutAnimation = AnimationUtils.loadAnimation(talnolorContext.getContext(), R.anim.haf_map_flyout_animation_top);
                break;
            case Gravity.RIGHT:
                flyoutView.findViewById(R.id.haf_map_flyout_horizontal).setVisibility(View.VISIBLE);
                additionalContainer = (LinearLayout) flyoutView.findViewById(R.id.haf_map_flyout_additional_content_horizontal);
                // In the horizontal modes contentContainer and contentView2 are the same view, so
                // the animations move the content itself; in TOP and BOTTOM they move the outer
                // container that holds both the additional content and the content.
                contentContainer = contentView2 = (LinearLayout) flyoutView.findViewById(R.id.haf_map_flyout_content_right);
                flyInAnimation = AnimationUtils.loadAnimation(talnolorContext.getContext(), R.anim.haf_map_flyin_animation_right);
                flyOutAnimation = AnimationUtils.loadAnimation(talnolorContext.getContext(), R.anim.haf_map_flyout_animation_right);
                invisibleOnHide = false;
                break;
            case Gravity.LEFT:
                flyoutView.findViewById(R.id.haf_map_flyout_horizontal).setVisibility(View.VISIBLE);
                // LEFT also hides the vertical section of the inflated layout.
                flyoutView.findViewById(R.id.haf_map_flyout_vertical).setVisibility(View.GONE);
                additionalContainer = (LinearLayout) flyoutView.findViewById(R.id.haf_map_flyout_additional_content_horizontal);
                contentContainer = contentView2 = (LinearLayout) flyoutView.findViewById(R.id.haf_map_flyout_content_left);
                flyInAnimation = AnimationUtils.loadAnimation(talnolorContext.getContext(), R.anim.haf_map_flyin_animation_left);
                flyOutAnimation = AnimationUtils.loadAnimation(talnolorContext.getContext(), R.anim.haf_map_flyout_animation_left);
                invisibleOnHide = false;
                break;
            default:
                // Unknown gravity values are normalised here so that later code only sees BOTTOM.
                this.gravity = Gravity.BOTTOM;
                contentContainer = (LinearLayout) flyoutView.findViewById(R.id.haf_map_flyout_vertical_bottom);
                contentContainer.setVisibility(View.VISIBLE);
                additionalContainer = (LinearLayout) flyoutView.findViewById(R.id.haf_map_flyout_additional_content_bottom);
                contentView2 = (LinearLayout) flyoutView.findViewById(R.id.haf_map_flyout_content_bottom);
                flyInAnimation = AnimationUtils.loadAnimation(talnolorContext.getContext(), R.anim.haf_map_flyin_animation_bottom);
                flyOutAnimation = AnimationUtils.loadAnimation(talnolorContext.getContext(), R.anim.haf_map_flyout_animation_bottom);
                break;

        }

        // The panel stays hidden until the first resume: GONE for TOP and BOTTOM, INVISIBLE for
        // LEFT and RIGHT, where invisibleOnHide was cleared, so horizontal panels keep their
        // layout space.
        contentView2.setVisibility(invisibleOnHide ? View.GONE : View.INVISIBLE);
        // A transparent grey color overlay
        contentView2.getBackground().setColorFilter(new PorterDuffColorFilter(0x77000000, PorterDuff.Mode.MULTIPLY));
        // Only the fly-out animation gets a listener, which is built around this flyout; the
        // fly-in animation has none.
        flyOutAnimation.setAnimationListener(new FlyoutAnimationListener(this));
    }

    @Override
    public View getContentView() {
        return flyoutView;
    }

    @Override
    public void onResumeContent() {
        super.onResumeContent();
        // Shows the panel only if it is not already shown and the map flyout is enabled, so a repeated
        // resume does not replay the animation.
        if (!isFlyoutShown() && talnolorContext.getMainContext().useMapFlyout()) {
            shown = true;
            contentView2.setVisibility(View.VISIBLE);

            contentContainer.startAnimation(flyInAnimation);

            talnolorContext.getTalnolorApp().runOnUiThread(new FlyoutShowTask(this));
        }
    }

    @Override
    public void onPauseContent() {
        super.onPauseContent();
        // Mirrors onResumeContent: only a shown flyout with the map flyout option enabled hides,
        // and shown is cleared first so that a second pause does not replay the fly-out animation.
        if (isFlyoutShown() && talnolorContext.getMainContext().useMapFlyout()) {
            shown = false;
            contentContainer.startAnimation(flyOutAnimation);
            talnolorContext.getTalnolorApp().runOnUiThread(new FlyoutHideTask(this));
        }
    }

    @Override
    public void setParentFragment(TalnolorFragment newParent) {
        // A call that would make the flyout its own parent is ignored entirely.
        if (newParent != this) {
            super.setParentFragment(newParent);
            // Without a child there is nothing to re-parent; otherwise ChildAttacher runs on the
            // UI thread and sets the child's parent to newParent, so the child follows the
            // flyout's parent.
            if (child != null) {
                talnolorContext.getTalnolorApp().runOnUiThread(new ChildAttacher(this, newParent));
            }
        }
    }

    /**
     * True only while shown is set and contentView2 exists; a flyout that has never been resumed
     * reports false.
     */
    public boolean isFlyoutShown() {
        return contentView2 != null && shown;
    }

    /**
     * Replaces any earlier additional view; the new one spans the container's width and keeps its
     * own height.
     */
    public void setAdditionalContent(View additionalContent) {
        additionalContainer.removeAllViews();
        additionalContainer.addView(additionalContent, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The child is always stored, but the fragment transaction runs only while the flyout view is
     * on screen; otherwise the child is only remembered for dispatchAttach and getChildTitle.
     */
    public void setChild(TalnolorFragment child) {
        this.child = child;
        android.support.v4.app.FragmentManager fragmentManager = talnolorContext.getTalnolorApp().getSupportFragmentManager();


        if (flyoutView.isShown()) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            // Keeps the back button from undoing the swap.
            transaction.disallowAddToBackStack();

            // contentView2's id names the container, so whatever fragment occupied it is replaced.
            transaction.replace(contentView2.getId(), child);

            // Lets the swap go through even after the activity state has been saved, though the
            // change is then not part of that saved state.
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Makes this flyout the parent of the stored child; with no child set, nothing happens.
     */
    public void dispatchAttach() {
        if (child != null) {
            child.setParentFragment(this);
        }
    }

    public String getChildTitle() {
        // The instanceof test is false when child is null, so a shown flyout without a child also
        // returns null.
        if (isFlyoutShown() && child instanceof TalnolorFragment) {
            return child.getTitle2();
        } else {
            return null;
        }
    }
}
