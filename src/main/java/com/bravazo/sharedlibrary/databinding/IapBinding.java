/*
 * Turns the iap layout into typed view references. inflate creates the view tree without attaching
 * it, adds it to a parent when asked, and hands the root to bind. bind looks up each child id in a
 * fixed order and either builds the binding through the private constructor or throws on the first
 * id it cannot find. Callers reach the purchase screen's views through the public final fields and
 * the root through getRoot(). Nothing is shared between instances: each inflate gives a new view
 * tree and a new binding.
 */
package com.bravazo.sharedlibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravazo.sharedlibrary.R;

/**
 * Holds the iap layout's FrameLayout root and the purchase screen's views. Every field is set once in
 * the constructor and is never null afterwards.
 */
public final class IapBinding implements ViewBinding {
  /**
   * Typed as FrameLayout. bind casts the view it is given only after every child lookup has
   * succeeded, so a root of another class fails with ClassCastException at that point, not at
   * getRoot().
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Fields, constructor parameters and lookups in bind all follow one order, alphabetical by field
   * name ignoring case. Constructor arguments are positional, so a new view must be added at the
   * same place in all three.
   */
  @NonNull
  public final Button backButton;

  @NonNull
  public final Button businessButton;

  /**
   * Like every field, this is found anywhere below the root, so nothing here says which container
   * holds which button.
   */
  @NonNull
  public final LinearLayout businessOffer;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final Button faqButtonTop;

  @NonNull
  public final ImageView iapBackground;

  /**
   * Typed as a plain View, so only View methods are available on it without a cast.
   */
  @NonNull
  public final View iapBackgroundFilter;

  /**
   * The only id written as mainLayout rather than with underscores. Its field name is the id
   * unchanged, while ids such as main_offer become mainOffer.
   */
  @NonNull
  public final LinearLayout mainLayout;

  @NonNull
  public final LinearLayout mainOffer;

  @NonNull
  public final Button newTrialButton;

  /**
   * offer1 to offer3 are LinearLayouts, each with benefits, estimate, header, price and title
   * TextViews; only offer1 also has a badge.
   */
  @NonNull
  public final LinearLayout offer1;

  @NonNull
  public final TextView offer1Badge;

  @NonNull
  public final TextView offer1Benefits;

  @NonNull
  public final TextView offer1Estimate;

  /**
   * Lower-case h because the id is offer1header with no underscore; offer2header and offer3header
   * have the same form.
   */
  @NonNull
  public final TextView offer1header;

  @NonNull
  public final TextView offer1Price;

  @NonNull
  public final TextView offer1Title;

  @NonNull
  public final LinearLayout offer2;

  @NonNull
  public final TextView offer2Benefits;

  @NonNull
  public final TextView offer2Estimate;

  @NonNull
  public final TextView offer2header;

  @NonNull
  public final TextView offer2Price;

  @NonNull
  public final TextView offer2Title;

  @NonNull
  public final LinearLayout offer3;

  @NonNull
  public final TextView offer3Benefits;

  @NonNull
  public final TextView offer3Estimate;

  @NonNull
  public final TextView offer3header;

  @NonNull
  public final TextView offer3Price;

  @NonNull
  public final TextView offer3Title;

  /**
   * offerFreetrial has benefits and header text, but no price, estimate or title field.
   */
  @NonNull
  public final LinearLayout offerFreetrial;

  @NonNull
  public final TextView offerFreetrialBenefits;

  @NonNull
  public final TextView offerFreetrialHeader;

  /**
   * offerLayout and pofferLayout are both LinearLayouts. Which rows each one holds is set by the
   * layout file, not here.
   */
  @NonNull
  public final LinearLayout offerLayout;

  /**
   * A TextView separate from offer1Badge; the two are looked up independently.
   */
  @NonNull
  public final TextView onetimeBadge;

  /**
   * poffer1 to poffer3 each carry benefits, estimate, price and title, but, unlike offer1 to
   * offer3, no header.
   */
  @NonNull
  public final LinearLayout poffer1;

  @NonNull
  public final TextView poffer1Benefits;

  @NonNull
  public final TextView poffer1Estimate;

  @NonNull
  public final TextView poffer1Price;

  @NonNull
  public final TextView poffer1Title;

  @NonNull
  public final LinearLayout poffer2;

  @NonNull
  public final TextView poffer2Benefits;

  @NonNull
  public final TextView poffer2Estimate;

  @NonNull
  public final TextView poffer2Price;

  @NonNull
  public final TextView poffer2Title;

  @NonNull
  public final LinearLayout poffer3;

  @NonNull
  public final TextView poffer3Benefits;

  @NonNull
  public final TextView poffer3Estimate;

  @NonNull
  public final TextView poffer3Price;

  @NonNull
  public final TextView poffer3Title;

  @NonNull
  public final LinearLayout pofferLayout;

  /**
   * Has only a benefits TextView with it, unlike offerFreetrial, which also has a header.
   */
  @NonNull
  public final LinearLayout ptrialOffer;

  @NonNull
  public final TextView ptrialOfferBenefits;

  @NonNull
  public final Button purchaseBusiness;

  @NonNull
  public final Button purchaseButton;

  /**
   * restoreButton, restoreButtonTop, restoreEmail, restoreOffer, restoreSubtitle, restoreTitle and
   * restoreVerifyButton share one prefix and sit together in every list.
   */
  @NonNull
  public final Button restoreButton;

  @NonNull
  public final Button restoreButtonTop;

  /**
   * The only EditText, so the only field whose content the user can type.
   */
  @NonNull
  public final EditText restoreEmail;

  @NonNull
  public final LinearLayout restoreOffer;

  @NonNull
  public final TextView restoreSubtitle;

  @NonNull
  public final TextView restoreTitle;

  @NonNull
  public final Button restoreVerifyButton;

  @NonNull
  public final TextView smallPrint;

  @NonNull
  public final Button startSlideshowButton;

  /**
   * For plain ids such as subtitle and title, the lookup returns the first match below the root,
   * so if the layout repeats an id, only that first view is bound.
   */
  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView title;

  /**
   * Only stores references and performs no lookup or check; that is why it is private and reached
   * through bind.
   */
  private IapBinding(@NonNull FrameLayout rootView, @NonNull Button backButton, @NonNull Button businessButton, @NonNull LinearLayout businessOffer, @NonNull Button cancelButton, @NonNull Button faqButtonTop, @NonNull ImageView iapBackground, @NonNull View iapBackgroundFilter, @NonNull LinearLayout mainLayout, @NonNull LinearLayout mainOffer, @NonNull Button newTrialButton, @NonNull LinearLayout offer1, @NonNull TextView offer1Badge, @NonNull TextView offer1Benefits, @NonNull TextView offer1Estimate, @NonNull TextView offer1header, @NonNull TextView offer1Price, @NonNull TextView offer1Title, @NonNull LinearLayout offer2, @NonNull TextView offer2Benefits, @NonNull TextView offer2Estimate, @NonNull TextView offer2header, @NonNull TextView offer2Price, @NonNull TextView offer2Title, @NonNull LinearLayout offer3, @NonNull TextView offer3Benefits, @NonNull TextView offer3Estimate, @NonNull TextView offer3header, @NonNull TextView offer3Price, @NonNull TextView offer3Title, @NonNull LinearLayout offerFreetrial, @NonNull TextView offerFreetrialBenefits, @NonNull TextView offerFreetrialHeader, @NonNull LinearLayout offerLayout, @NonNull TextView onetimeBadge, @NonNull LinearLayout poffer1, @NonNull TextView poffer1Benefits, @NonNull TextView poffer1Estimate, @NonNull TextView poffer1Price, @NonNull TextView poffer1Title, @NonNull LinearLayout poffer2, @NonNull TextView poffer2Benefits, @NonNull TextView poffer2Estimate, @NonNull TextView poffer2Price, @NonNull TextView poffer2Title, @NonNull LinearLayout poffer3, @NonNull TextView poffer3Benefits, @NonNull TextView poffer3Estimate, @NonNull TextView poffer3Price, @NonNull TextView poffer3Title, @NonNull LinearLayout pofferLayout, @NonNull LinearLayout ptrialOffer, @NonNull TextView ptrialOfferBenefits, @NonNull Button purchaseBusiness, @NonNull Button purchaseButton, @NonNull Button restoreButton, @NonNull Button restoreButtonTop, @NonNull EditText restoreEmail, @NonNull LinearLayout restoreOffer, @NonNull TextView restoreSubtitle, @NonNull TextView restoreTitle, @NonNull Button restoreVerifyButton, @NonNull TextView smallPrint, @NonNull Button startSlideshowButton, @NonNull TextView subtitle, @NonNull TextView title) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.businessButton = businessButton;
    this.businessOffer = businessOffer;
    this.cancelButton = cancelButton;
    this.faqButtonTop = faqButtonTop;
    this.iapBackground = iapBackground;
    this.iapBackgroundFilter = iapBackgroundFilter;
    this.mainLayout = mainLayout;
    this.mainOffer = mainOffer;
    this.newTrialButton = newTrialButton;
    this.offer1 = offer1;
    this.offer1Badge = offer1Badge;
    this.offer1Benefits = offer1Benefits;
    this.offer1Estimate = offer1Estimate;
    this.offer1header = offer1header;
    this.offer1Price = offer1Price;
    this.offer1Title = offer1Title;
    this.offer2 = offer2;
    this.offer2Benefits = offer2Benefits;
    this.offer2Estimate = offer2Estimate;
    this.offer2header = offer2header;
    this.offer2Price = offer2Price;
    this.offer2Title = offer2Title;
    this.offer3 = offer3;
    this.offer3Benefits = offer3Benefits;
    this.offer3Estimate = offer3Estimate;
    this.offer3header = offer3header;
    this.offer3Price = offer3Price;
    this.offer3Title = offer3Title;
    this.offerFreetrial = offerFreetrial;
    this.offerFreetrialBenefits = offerFreetrialBenefits;
    this.offerFreetrialHeader = offerFreetrialHeader;
    this.offerLayout = offerLayout;
    this.onetimeBadge = onetimeBadge;
    this.poffer1 = poffer1;
    this.poffer1Benefits = poffer1Benefits;
    this.poffer1Estimate = poffer1Estimate;
    this.poffer1Price = poffer1Price;
    this.poffer1Title = poffer1Title;
    this.poffer2 = poffer2;
    this.poffer2Benefits = poffer2Benefits;
    this.poffer2Estimate = poffer2Estimate;
    this.poffer2Price = poffer2Price;
    this.poffer2Title = poffer2Title;
    this.poffer3 = poffer3;
    this.poffer3Benefits = poffer3Benefits;
    this.poffer3Estimate = poffer3Estimate;
    this.poffer3Price = poffer3Price;
    this.poffer3Title = poffer3Title;
    this.pofferLayout = pofferLayout;
    this.ptrialOffer = ptrialOffer;
    this.ptrialOfferBenefits = ptrialOfferBenefits;
    this.purchaseBusiness = purchaseBusiness;
    this.purchaseButton = purchaseButton;
    this.restoreButton = restoreButton;
    this.restoreButtonTop = restoreButtonTop;
    this.restoreEmail = restoreEmail;
    this.restoreOffer = restoreOffer;
    this.restoreSubtitle = restoreSubtitle;
    this.restoreTitle = restoreTitle;
    this.restoreVerifyButton = restoreVerifyButton;
    this.smallPrint = smallPrint;
    this.startSlideshowButton = startSlideshowButton;
    this.subtitle = subtitle;
    this.title = title;
  }

  /**
   * Returns the FrameLayout itself, the view to pass to setContentView or to add to a container.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Same as inflate(inflater, null, false). Without a parent, the root's layout_ attributes are
   * not turned into LayoutParams, and the view is left unattached.
   */
  @NonNull
  public static IapBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IapBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflates against parent with attachToRoot false, so LayoutParams come from parent but the
    // view is not added yet; addView below attaches it once.
    View root = inflater.inflate(R.layout.iap, parent, false);
    // With attachToParent true, parent must not be null, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after attaching, so when bind throws, the view has already been added to parent.
    return bind(root);
  }

  /**
   * Throws if any required child is absent, naming the first missing one by its id.
   */
  @NonNull
  public static IapBinding bind(@NonNull View rootView) {
    // id always holds the id being checked, so when a lookup fails, it names the view the
    // exception reports.
    int id;
    // A labeled block. Any missing view breaks out of it to the throw below, and only the path
    // where every lookup succeeds reaches the return.
    missingId: {
      id = R.id.back_button;
      // findChildViewById searches below rootView, not rootView itself, and gives null when the id
      // is absent. A view of another class under this id fails here with ClassCastException
      // instead of being reported as missing.
      Button backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.business_button;
      Button businessButton = ViewBindings.findChildViewById(rootView, id);
      if (businessButton == null) {
        break missingId;
      }

      id = R.id.business_offer;
      LinearLayout businessOffer = ViewBindings.findChildViewById(rootView, id);
      if (businessOffer == null) {
        break missingId;
      }

      // Checks stop at the first missing view. For example, without cancel_button, three lookups
      // succeed, the fourth fails, and only cancel_button is named, even if later views are
      // missing too.
      id = R.id.cancel_button;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.faq_button_top;
      Button faqButtonTop = ViewBindings.findChildViewById(rootView, id);
      if (faqButtonTop == null) {
        break missingId;
      }

      id = R.id.iap_background;
      ImageView iapBackground = ViewBindings.findChildViewById(rootView, id);
      if (iapBackground == null) {
        break missingId;
      }

      id = R.id.iap_background_filter;
      View iapBackgroundFilter = ViewBindings.findChildViewById(rootView, id);
      if (iapBackgroundFilter == null) {
        break missingId;
      }

      id = R.id.mainLayout;
      LinearLayout mainLayout = ViewBindings.findChildViewById(rootView, id);
      if (mainLayout == null) {
        break missingId;
      }

      id = R.id.main_offer;
      LinearLayout mainOffer = ViewBindings.findChildViewById(rootView, id);
      if (mainOffer == null) {
        break missingId;
      }

      id = R.id.new_trial_button;
      Button newTrialButton = ViewBindings.findChildViewById(rootView, id);
      if (newTrialButton == null) {
        break missingId;
      }

      // Six lookups for the first offer group; offer2 and offer3 below need five each, since they
      // have no badge.
      id = R.id.offer1;
      LinearLayout offer1 = ViewBindings.findChildViewById(rootView, id);
      if (offer1 == null) {
        break missingId;
      }

      id = R.id.offer1_badge;
      TextView offer1Badge = ViewBindings.findChildViewById(rootView, id);
      if (offer1Badge == null) {
        break missingId;
      }

      id = R.id.offer1_benefits;
      TextView offer1Benefits = ViewBindings.findChildViewById(rootView, id);
      if (offer1Benefits == null) {
        break missingId;
      }

      id = R.id.offer1_estimate;
      TextView offer1Estimate = ViewBindings.findChildViewById(rootView, id);
      if (offer1Estimate == null) {
        break missingId;
      }

      id = R.id.offer1header;
      TextView offer1header = ViewBindings.findChildViewById(rootView, id);
      if (offer1header == null) {
        break missingId;
      }

      id = R.id.offer1_price;
      TextView offer1Price = ViewBindings.findChildViewById(rootView, id);
      if (offer1Price == null) {
        break missingId;
      }

      id = R.id.offer1_title;
      TextView offer1Title = ViewBindings.findChildViewById(rootView, id);
      if (offer1Title == null) {
        break missingId;
      }

      id = R.id.offer2;
      LinearLayout offer2 = ViewBindings.findChildViewById(rootView, id);
      if (offer2 == null) {
        break missingId;
      }

      id = R.id.offer2_benefits;
      TextView offer2Benefits = ViewBindings.findChildViewById(rootView, id);
      if (offer2Benefits == null) {
        break missingId;
      }

      id = R.id.offer2_estimate;
      TextView offer2Estimate = ViewBindings.findChildViewById(rootView, id);
      if (offer2Estimate == null) {
        break missingId;
      }

      id = R.id.offer2header;
      TextView offer2header = ViewBindings.findChildViewById(rootView, id);
      if (offer2header == null) {
        break missingId;
      }

      id = R.id.offer2_price;
      TextView offer2Price = ViewBindings.findChildViewById(rootView, id);
      if (offer2Price == null) {
        break missingId;
      }

      id = R.id.offer2_title;
      TextView offer2Title = ViewBindings.findChildViewById(rootView, id);
      if (offer2Title == null) {
        break missingId;
      }

      id = R.id.offer3;
      LinearLayout offer3 = ViewBindings.findChildViewById(rootView, id);
      if (offer3 == null) {
        break missingId;
      }

      id = R.id.offer3_benefits;
      TextView offer3Benefits = ViewBindings.findChildViewById(rootView, id);
      if (offer3Benefits == null) {
        break missingId;
      }

      id = R.id.offer3_estimate;
      TextView offer3Estimate = ViewBindings.findChildViewById(rootView, id);
      if (offer3Estimate == null) {
        break missingId;
      }

      id = R.id.offer3header;
      TextView offer3header = ViewBindings.findChildViewById(rootView, id);
      if (offer3header == null) {
        break missingId;
      }

      id = R.id.offer3_price;
      TextView offer3Price = ViewBindings.findChildViewById(rootView, id);
      if (offer3Price == null) {
        break missingId;
      }

      id = R.id.offer3_title;
      TextView offer3Title = ViewBindings.findChildViewById(rootView, id);
      if (offer3Title == null) {
        break missingId;
      }

      // Three lookups for offerFreetrial and its two texts, then offerLayout and onetimeBadge.
      id = R.id.offer_freetrial;
      LinearLayout offerFreetrial = ViewBindings.findChildViewById(rootView, id);
      if (offerFreetrial == null) {
        break missingId;
      }

      id = R.id.offer_freetrial_benefits;
      TextView offerFreetrialBenefits = ViewBindings.findChildViewById(rootView, id);
      if (offerFreetrialBenefits == null) {
        break missingId;
      }

      id = R.id.offer_freetrial_header;
      TextView offerFreetrialHeader = ViewBindings.findChildViewById(rootView, id);
      if (offerFreetrialHeader == null) {
        break missingId;
      }

      id = R.id.offer_layout;
      LinearLayout offerLayout = ViewBindings.findChildViewById(rootView, id);
      if (offerLayout == null) {
        break missingId;
      }

      id = R.id.onetime_badge;
      TextView onetimeBadge = ViewBindings.findChildViewById(rootView, id);
      if (onetimeBadge == null) {
        break missingId;
      }

      // Five lookups per poffer group, with no header among them.
      id = R.id.poffer1;
      LinearLayout poffer1 = ViewBindings.findChildViewById(rootView, id);
      if (poffer1 == null) {
        break missingId;
      }

      id = R.id.poffer1_benefits;
      TextView poffer1Benefits = ViewBindings.findChildViewById(rootView, id);
      if (poffer1Benefits == null) {
        break missingId;
      }

      id = R.id.poffer1_estimate;
      TextView poffer1Estimate = ViewBindings.findChildViewById(rootView, id);
      if (poffer1Estimate == null) {
        break missingId;
      }

      id = R.id.poffer1_price;
      TextView poffer1Price = ViewBindings.findChildViewById(rootView, id);
      if (poffer1Price == null) {
        break missingId;
      }

      id = R.id.poffer1_title;
      TextView poffer1Title = ViewBindings.findChildViewById(rootView, id);
      if (poffer1Title == null) {
        break missingId;
      }

      id = R.id.poffer2;
      LinearLayout poffer2 = ViewBindings.findChildViewById(rootView, id);
      if (poffer2 == null) {
        break missingId;
      }

      id = R.id.poffer2_benefits;
      TextView poffer2Benefits = ViewBindings.findChildViewById(rootView, id);
      if (poffer2Benefits == null) {
        break missingId;
      }

      id = R.id.poffer2_estimate;
      TextView poffer2Estimate = ViewBindings.findChildViewById(rootView, id);
      if (poffer2Estimate == null) {
        break missingId;
      }

      id = R.id.poffer2_price;
      TextView poffer2Price = ViewBindings.findChildViewById(rootView, id);
      if (poffer2Price == null) {
        break missingId;
      }

      id = R.id.poffer2_title;
      TextView poffer2Title = ViewBindings.findChildViewById(rootView, id);
      if (poffer2Title == null) {
        break missingId;
      }

      id = R.id.poffer3;
      LinearLayout poffer3 = ViewBindings.findChildViewById(rootView, id);
      if (poffer3 == null) {
        break missingId;
      }

      id = R.id.poffer3_benefits;
      TextView poffer3Benefits = ViewBindings.findChildViewById(rootView, id);
      if (poffer3Benefits == null) {
        break missingId;
      }

      id = R.id.poffer3_estimate;
      TextView poffer3Estimate = ViewBindings.findChildViewById(rootView, id);
      if (poffer3Estimate == null) {
        break missingId;
      }

      id = R.id.poffer3_price;
      TextView poffer3Price = ViewBindings.findChildViewById(rootView, id);
      if (poffer3Price == null) {
        break missingId;
      }

      id = R.id.poffer3_title;
      TextView poffer3Title = ViewBindings.findChildViewById(rootView, id);
      if (poffer3Title == null) {
        break missingId;
      }

      id = R.id.poffer_layout;
      LinearLayout pofferLayout = ViewBindings.findChildViewById(rootView, id);
      if (pofferLayout == null) {
        break missingId;
      }

      // ptrialOffer and its benefits text come before the purchase and restore buttons.
      id = R.id.ptrial_offer;
      LinearLayout ptrialOffer = ViewBindings.findChildViewById(rootView, id);
      if (ptrialOffer == null) {
        break missingId;
      }

      id = R.id.ptrial_offer_benefits;
      TextView ptrialOfferBenefits = ViewBindings.findChildViewById(rootView, id);
      if (ptrialOfferBenefits == null) {
        break missingId;
      }

      id = R.id.purchase_business;
      Button purchaseBusiness = ViewBindings.findChildViewById(rootView, id);
      if (purchaseBusiness == null) {
        break missingId;
      }

      id = R.id.purchase_button;
      Button purchaseButton = ViewBindings.findChildViewById(rootView, id);
      if (purchaseButton == null) {
        break missingId;
      }

      // Seven restore lookups in a row, followed by smallPrint, startSlideshowButton, subtitle and
      // title.
      id = R.id.restore_button;
      Button restoreButton = ViewBindings.findChildViewById(rootView, id);
      if (restoreButton == null) {
        break missingId;
      }

      id = R.id.restore_button_top;
      Button restoreButtonTop = ViewBindings.findChildViewById(rootView, id);
      if (restoreButtonTop == null) {
        break missingId;
      }

      id = R.id.restore_email;
      EditText restoreEmail = ViewBindings.findChildViewById(rootView, id);
      if (restoreEmail == null) {
        break missingId;
      }

      id = R.id.restore_offer;
      LinearLayout restoreOffer = ViewBindings.findChildViewById(rootView, id);
      if (restoreOffer == null) {
        break missingId;
      }

      id = R.id.restore_subtitle;
      TextView restoreSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (restoreSubtitle == null) {
        break missingId;
      }

      id = R.id.restore_title;
      TextView restoreTitle = ViewBindings.findChildViewById(rootView, id);
      if (restoreTitle == null) {
        break missingId;
      }

      id = R.id.restore_verify_button;
      Button restoreVerifyButton = ViewBindings.findChildViewById(rootView, id);
      if (restoreVerifyButton == null) {
        break missingId;
      }

      id = R.id.small_print;
      TextView smallPrint = ViewBindings.findChildViewById(rootView, id);
      if (smallPrint == null) {
        break missingId;
      }

      id = R.id.start_slideshow_button;
      Button startSlideshowButton = ViewBindings.findChildViewById(rootView, id);
      if (startSlideshowButton == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Reached only when all 65 lookups found views. The arguments follow the constructor's
      // positional order, so two TextViews swapped here would still compile and would bind the
      // wrong views.
      return new IapBinding((FrameLayout) rootView, backButton, businessButton, businessOffer, cancelButton, faqButtonTop, iapBackground, iapBackgroundFilter, mainLayout, mainOffer, newTrialButton, offer1, offer1Badge, offer1Benefits, offer1Estimate, offer1header, offer1Price, offer1Title, offer2, offer2Benefits, offer2Estimate, offer2header, offer2Price, offer2Title, offer3, offer3Benefits, offer3Estimate, offer3header, offer3Price, offer3Title, offerFreetrial, offerFreetrialBenefits, offerFreetrialHeader, offerLayout, onetimeBadge, poffer1, poffer1Benefits, poffer1Estimate, poffer1Price, poffer1Title, poffer2, poffer2Benefits, poffer2Estimate, poffer2Price, poffer2Title, poffer3, poffer3Benefits, poffer3Estimate, poffer3Price, poffer3Title, pofferLayout, ptrialOffer, ptrialOfferBenefits, purchaseBusiness, purchaseButton, restoreButton, restoreButtonTop, restoreEmail, restoreOffer, restoreSubtitle, restoreTitle, restoreVerifyButton, smallPrint, startSlideshowButton, subtitle, title);
    }
    // getResourceName gives the full package:id/name form of the id that failed.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as a NullPointerException, so code catching that type also catches a missing view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
