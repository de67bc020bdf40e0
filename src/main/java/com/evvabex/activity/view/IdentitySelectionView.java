/*
 * Shows seven toggleable identity options plus a next button, and reports which options the user
 * picked. Each option click flips one boolean flag and restyles that option through
 * updateSelection. updateSelection also lights or dims the next button, depending on whether any
 * flag is still set. The next button either asks for at least one choice or sends one tracking
 * event per selected option. Child views are looked up lazily from the inflated layout and cached,
 * so each getter returns the same view after its first call.
 */
package com.evvabex.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bytedance.applog.tracker.Tracker;
import com.evvabex.activity.R;
import com.evvabex.activity.utils.DataTrackingUtil;
import com.evvabex.activity.utils.ToastUtils;

import kotlin.LazyKt;
import kotlin.Lazy;

public final class IdentitySelectionView extends ConstraintLayout {
  /**
   * Each Lazy wraps a findViewById lookup, runs it on the first getValue and caches the result;
   * the lookup only finds a child once the layout has been inflated into this view.
   */
  private final Lazy describe1View;
  private final Lazy identityBusinessView;
  private final Lazy identityExaminationView;
  private final Lazy identityOtherView;
  private final Lazy identityOverseasView;
  private final Lazy identityReadView;
  private final Lazy identityScientificView;
  private final Lazy identityTravelView;
  private final Lazy nextButton;
  private final Lazy titleView;
  /**
   * One flag per option, all false at construction; the flags are the only record of the
   * selection, and the option backgrounds and the next button style are derived from them.
   */
  private boolean businessSelected;
  private boolean examinationSelected;
  private boolean otherSelected;
  private boolean overseasSelected;
  private boolean readSelected;
  private boolean scientificSelected;
  private boolean travelSelected;

  public IdentitySelectionView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.describe1View = LazyKt.lazy(() -> findDescribe1(this));
    this.identityBusinessView = LazyKt.lazy(() -> findIdentityBusiness(this));
    this.identityExaminationView = LazyKt.lazy(() -> findIdentityExamination(this));
    this.identityOtherView = LazyKt.lazy(() -> findIdentityOther(this));
    this.identityOverseasView = LazyKt.lazy(() -> findIdentityOverseas(this));
    this.identityReadView = LazyKt.lazy(() -> findIdentityRead(this));
    this.identityScientificView = LazyKt.lazy(() -> findIdentityScientific(this));
    this.identityTravelView = LazyKt.lazy(() -> findIdentityTravel(this));
    this.nextButton = LazyKt.lazy(() -> findNextButton(this));
    this.titleView = LazyKt.lazy(() -> findTitle(this));
    // Inflation has to come before the listener setup below, because those getters are the first
    // to force the lazy lookups; forced earlier, they would search a layout with no children yet.
    LayoutInflater.from(getContext()).inflate(R.layout.identity_selection_view, this);
    getNext_bt().setOnClickListener(clicked -> onNextClick(this, clicked));
    getIdentity_read().setOnClickListener(clicked -> onReadClick(this, clicked));
    getIdentity_scientific().setOnClickListener(clicked -> onScientificClick(this, clicked));
    getIdentity_business().setOnClickListener(clicked -> onBusinessClick(this, clicked));
    getIdentity_examination().setOnClickListener(clicked -> onExaminationClick(this, clicked));
    getIdentity_overseas().setOnClickListener(clicked -> onOverseasClick(this, clicked));
    getIdentity_travel().setOnClickListener(clicked -> onTravelClick(this, clicked));
    getIdentity_other().setOnClickListener(clicked -> onOtherClick(this, clicked));
  }

  /**
   * Every option handler follows the same two steps: flip its own flag, then restyle with the new
   * value. The flag must change before updateSelection runs, because that method checks all flags
   * to decide whether the next button goes back to its unselected look.
   */
  private static final void onReadClick(IdentitySelectionView view, View clicked) {
    Tracker.onClick(clicked);
    // XOR with true toggles the flag: false becomes true on the first tap, and true becomes false
    // on the second.
    view.readSelected = view.readSelected ^ true;
    view.updateSelection(view.readSelected, view.getIdentity_read());
  }

  private static final void onScientificClick(IdentitySelectionView view, View clicked) {
    Tracker.onClick(clicked);
    view.scientificSelected = view.scientificSelected ^ true;
    view.updateSelection(view.scientificSelected, view.getIdentity_scientific());
  }

  private static final void onBusinessClick(IdentitySelectionView view, View clicked) {
    Tracker.onClick(clicked);
    view.businessSelected = view.businessSelected ^ true;
    view.updateSelection(view.businessSelected, view.getIdentity_business());
  }

  private static final void onExaminationClick(IdentitySelectionView view, View clicked) {
    Tracker.onClick(clicked);
    view.examinationSelected = view.examinationSelected ^ true;
    view.updateSelection(view.examinationSelected, view.getIdentity_examination());
  }

  private static final void onOverseasClick(IdentitySelectionView view, View clicked) {
    Tracker.onClick(clicked);
    view.overseasSelected = view.overseasSelected ^ true;
    view.updateSelection(view.overseasSelected, view.getIdentity_overseas());
  }

  private static final void onTravelClick(IdentitySelectionView view, View clicked) {
    Tracker.onClick(clicked);
    view.travelSelected = view.travelSelected ^ true;
    view.updateSelection(view.travelSelected, view.getIdentity_travel());
  }

  private static final void onOtherClick(IdentitySelectionView view, View clicked) {
    Tracker.onClick(clicked);
    view.otherSelected = view.otherSelected ^ true;
    view.updateSelection(view.otherSelected, view.getIdentity_other());
  }

  private static final void onNextClick(IdentitySelectionView view, View clicked) {
    Tracker.onClick(clicked);
    // With no flag set, the user only sees a toast and no events are sent.
    if (!view.readSelected && !view.scientificSelected && !view.businessSelected && !view.examinationSelected && !view.overseasSelected && !view.travelSelected && !view.otherSelected) {
      ToastUtils.showToast(view.getContext(), R.string.select_at_least_one_option_first);
    } else {
      // Each selected option sends its own event under the same name with a distinct tag value,
      // checked in a fixed order. For example, with read and travel selected, two events go out,
      // read_article first and then travel. Nothing else happens on a valid click in this method.
      if (view.readSelected) {
        DataTrackingUtil.trackEvent("submit_user_requirment_tag", "tag", "read_article");
      }

      if (view.scientificSelected) {
        DataTrackingUtil.trackEvent("submit_user_requirment_tag", "tag", "scientific_research");
      }

      if (view.businessSelected) {
        DataTrackingUtil.trackEvent("submit_user_requirment_tag", "tag", "trade_commerce");
      }

      if (view.examinationSelected) {
        DataTrackingUtil.trackEvent("submit_user_requirment_tag", "tag", "study_examination");
      }

      if (view.overseasSelected) {
        DataTrackingUtil.trackEvent("submit_user_requirment_tag", "tag", "abroad");
      }

      if (view.travelSelected) {
        DataTrackingUtil.trackEvent("submit_user_requirment_tag", "tag", "travel");
      }

      if (view.otherSelected) {
        DataTrackingUtil.trackEvent("submit_user_requirment_tag", "tag", "others");
      }
    }

  }

  private final TextView getDescribe1() {
    return (TextView) this.describe1View.getValue();
  }

  private final DrawableTextView getIdentity_business() {
    return (DrawableTextView) this.identityBusinessView.getValue();
  }

  private final DrawableTextView getIdentity_examination() {
    return (DrawableTextView) this.identityExaminationView.getValue();
  }

  private final DrawableTextView getIdentity_other() {
    return (DrawableTextView) this.identityOtherView.getValue();
  }

  private final DrawableTextView getIdentity_overseas() {
    return (DrawableTextView) this.identityOverseasView.getValue();
  }

  private final DrawableTextView getIdentity_read() {
    return (DrawableTextView) this.identityReadView.getValue();
  }

  private final DrawableTextView getIdentity_scientific() {
    return (DrawableTextView) this.identityScientificView.getValue();
  }

  private final DrawableTextView getIdentity_travel() {
    return (DrawableTextView) this.identityTravelView.getValue();
  }

  private final TextView getNext_bt() {
    return (TextView) this.nextButton.getValue();
  }

  private final TextView getTitle() {
    return (TextView) this.titleView.getValue();
  }

  /**
   * Restyles one option to match its new state and keeps the next button in step with the overall
   * selection; selected is the option's flag after it has been flipped.
   */
  private final void updateSelection(boolean selected, View target) {
    if (selected) {
      target.setBackgroundResource(R.drawable.identity_select);
      // Any selection lights the next button, even if it was already lit, so no check is needed
      // here.
      this.getNext_bt().setBackgroundResource(R.drawable.begin_guide_next_bg);
    } else {
      target.setBackgroundResource(R.drawable.identity_unselect);
      // Deselecting only dims the next button when this was the last set flag. For example, with
      // read and travel on, turning read off leaves the button lit, and turning travel off
      // afterwards dims it.
      if (!this.readSelected && !this.scientificSelected && !this.businessSelected && !this.examinationSelected && !this.overseasSelected && !this.travelSelected && !this.otherSelected) {
        this.getNext_bt().setBackgroundResource(R.drawable.begin_guide_unnext_bg);
      }
    }

  }

  /**
   * These lookup helpers back the Lazy fields above; the casts assume the layout ids map to views
   * of these types, and a mismatch would surface as a ClassCastException on first access.
   */
  private static final TextView findDescribe1(IdentitySelectionView view) {
    return (TextView)view.findViewById(R.id.describe1);
  }

  private static final DrawableTextView findIdentityBusiness(IdentitySelectionView view) {
    return (DrawableTextView)view.findViewById(R.id.identity_business);
  }

  private static final DrawableTextView findIdentityExamination(IdentitySelectionView view) {
    return (DrawableTextView)view.findViewById(R.id.identity_examination);
  }

  private static final DrawableTextView findIdentityOther(IdentitySelectionView view) {
    return (DrawableTextView)view.findViewById(R.id.identity_other);
  }

  private static final DrawableTextView findIdentityOverseas(IdentitySelectionView view) {
    return (DrawableTextView)view.findViewById(R.id.identity_overseas);
  }

  private static final DrawableTextView findIdentityRead(IdentitySelectionView view) {
    return (DrawableTextView)view.findViewById(R.id.identity_read);
  }

  private static final DrawableTextView findIdentityScientific(IdentitySelectionView view) {
    return (DrawableTextView)view.findViewById(R.id.identity_scientific);
  }

  private static final DrawableTextView findIdentityTravel(IdentitySelectionView view) {
    return (DrawableTextView)view.findViewById(R.id.identity_travel);
  }

  private static final TextView findNextButton(IdentitySelectionView view) {
    return (TextView)view.findViewById(R.id.next_bt);
  }

  private static final TextView findTitle(IdentitySelectionView view) {
    return (TextView)view.findViewById(R.id.title);
  }

  public final OnEventListener getOnEventListener() {
    return null;
  }

  public final void setOnEventListener(OnEventListener listener) {
  }

  public interface OnEventListener {

  }
}
