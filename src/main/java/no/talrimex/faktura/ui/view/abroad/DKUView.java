package no.talrimex.faktura.ui.view.abroad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import no.talrimex.faktura.R;

/**
 * View which displays DKU icon, a message and an optional button.
 */
public class DKUView extends FrameLayout {

  private TextView mMessageText;  //訊息文字
  private Button mButton;         //按鈕
  private ImageView mIcon;        //DKU圖標

  /**
   * Initializes the view.
   *
   * @param ctx {@link android.content.Context}
   */
  public DKUView(Context ctx) {
    super(ctx);
    init();
  }

  /**
   * Initializes the view.
   *
   * @param ctx  {@link android.content.Context}
   * @param attr {@link android.util.AttributeSet}
   */
  public DKUView(Context ctx, AttributeSet attr) {
    super(ctx, attr);
    init();
  }

  /**
   * Initializes the view.
   *
   * @param ctx      {@link android.content.Context}
   * @param attr     {@link android.util.AttributeSet}
   * @param defStyle default style attribute
   */
  public DKUView(Context ctx, AttributeSet attr, int defStyle) {
    super(ctx, attr, defStyle);
    init();
  }

  /**
   * Inflates the layout and looks up its child views.
   */
  private void init() {
    // Attaches the layout directly to this FrameLayout, so the lookups below search the inflated
    // children; every constructor calls this, so the setters can rely on the three fields.
    LayoutInflater.from(getContext()).inflate(R.layout.view_dku, this, true);
    mMessageText = (TextView) findViewById(R.id.message_text);
    mButton = (Button) findViewById(R.id.button);
    mIcon = (ImageView) findViewById(R.id.dku_icon);
  }

  /**
   * Sets the "message" text.
   *
   * @param message The message text.
   */
  public void setMessage(String message) {
    mMessageText.setText(message);
  }

  /**
   * Sets the "message" text.
   *
   * @param message The resource id for the message text.
   */
  public void setMessage(int message) {
    // Takes a string resource id, not a number to show; passing a plain int that is no resource id
    // fails at lookup.
    mMessageText.setText(message);
  }

  /**
   * Sets the visibility of the button.
   *
   * @param isVisible <code>true</code> if the button should be visible, <code>false</code> otherwise.
   */
  public void setButtonVisibility(boolean isVisible) {
    // GONE rather than INVISIBLE, so a hidden button takes no space in the layout.
    mButton.setVisibility(isVisible ? VISIBLE : GONE);
  }

  /**
   * Sets the visibility of the "DKU" icon.
   *
   * @param isVisible <code>true</code> if the "DKU" icon should be visible, <code>false</code> otherwise.
   */
  public void setIconVisibility(boolean isVisible) {
    // GONE rather than INVISIBLE, so a hidden icon takes no space in the layout.
    mIcon.setVisibility(isVisible ? VISIBLE : GONE);
  }

  /**
   * Adds a click listener to the button.
   *
   * @param l A click listener.
   */
  public void setButtonOnClickListener(View.OnClickListener l) {
    mButton.setOnClickListener(l);
  }



}
