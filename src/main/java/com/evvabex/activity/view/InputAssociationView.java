/*
 * A vertical list that fetches suggestions for typed text and fades itself in and out as results
 * arrive. requestAssociationWithType stores the text and the current language key, then asks a
 * lazily built fetcher. The fetcher's callback checks the returned prefix against the stored text
 * before calling showResults or hideResults. initResultList must run before any results can
 * appear, since that is where the adapter is attached.
 */
package com.evvabex.activity.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.AssociationAdapter;
import app.network.SuggestionFetcher;

import com.evvabex.activity.utils.LanguageManager;

import java.util.List;

import kotlin.LazyKt;
import kotlin.Lazy;

public final class InputAssociationView extends RecyclerView {
  /**
   * Language key captured at the latest request and handed to the adapter with each result set.
   */
  private String editTextTransType;
  private final Lazy inputAssociationRequest;
  private String inputText;
  private final AssociationAdapter resultAdapter;

  public InputAssociationView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // The fetcher is built on the first request, with a callback that keeps a reference to this
    // view for prefix checks and display.
    this.inputAssociationRequest = LazyKt.lazy(() -> createInputAssociationRequest(context, this));
    this.resultAdapter = new AssociationAdapter(context, null);
    this.editTextTransType = "";
    this.inputText = "";
  }

  private static final SuggestionFetcher createInputAssociationRequest(
      Context context, InputAssociationView view) {
    SuggestionFetcher request = new SuggestionFetcher(context);
    request.setListener(new InputAssociationView$SearchResultCallback(view));
    return request;
  }

  private final SuggestionFetcher getInputAssociationRequest() {
    return (SuggestionFetcher)inputAssociationRequest.getValue();
  }

  /**
   * The fade runs only when the view is visible and fully opaque. A hidden view, or one
   * already fading, is left alone, so repeated calls do not restart the animation.
   */
  public final void hideResults() {
    if (this.getVisibility() == View.VISIBLE && this.getAlpha() == 1.0f) {
      ObjectAnimator animator = ObjectAnimator.ofFloat(this, "alpha", new float[]{1.0F, 0.0F});
      animator.addListener(new Animator.AnimatorListener() {
        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
          // GONE rather than INVISIBLE, so the hidden list also gives up its layout space.
          InputAssociationView.this.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationStart(Animator animation) {
        }
      });
      animator.setDuration(80L);
      animator.start();
    }

  }

  public final void initResultList(AssociationAdapter.InputAssociationListener listener) {
    // Orientation 1 is vertical, not reversed.
    this.setLayoutManager(new LinearLayoutManager(this.getContext(), 1, false));
    this.setAdapter(this.resultAdapter);
    this.resultAdapter.setInputListener(listener);
  }

  public final void requestAssociation(String input) {
    // A null type is passed through unchanged to the fetcher.
    this.requestAssociationWithType(input, null);
  }

  public final void requestAssociationWithType(String input, String type) {
    // The text is stored before the fetch starts, so a callback for an older request is compared
    // against this newer text and discarded.
    this.inputText = input;
    this.editTextTransType = LanguageManager.COMPANION.getInstance().getLanguageModeKey();
    this.getInputAssociationRequest().fetchSuggestions(input, this.editTextTransType, 5, type);
  }

  public final void showResults(final String prefix, List list, String searchType) {
    // Only a hidden or gone list fades in; a visible one keeps its current alpha, and the adapter
    // is refreshed in both cases.
    if (this.getVisibility() != View.VISIBLE) {
      ObjectAnimator animator = ObjectAnimator.ofFloat(this, "alpha", new float[]{0.0F, 1.0F});
      animator.addListener(new Animator.AnimatorListener() {
        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationStart(Animator animation) {
          // Visibility is switched at the start, when alpha is already 0, so the list appears
          // without a frame at full opacity.
          InputAssociationView.this.setVisibility(View.VISIBLE);
        }
      });
      animator.setDuration(80L);
      animator.start();
    }

    this.resultAdapter.updateAssociations(list, searchType, prefix, this.editTextTransType);
  }

  public final String getEditTextTransType() {
    return this.editTextTransType;
  }

  public final String getInputText() {
    return this.inputText;
  }

  public final void setEditTextTransType(String editTextTransType) {
    this.editTextTransType = editTextTransType;
  }

  public final void setInputText(String inputText) {
    this.inputText = inputText;
  }

  public final void setWebEvenListener(AssociationAdapter.LinkClickListener onWebEvenListener) {
    this.resultAdapter.setLinkListener(onWebEvenListener);
  }
}
