/*
 * A static explanation screen. The launcher starts it from any Context, and onCreate only inflates
 * activity_price_explainer, with no data passed or fetched.
 */
package no.talrimex.faktura.ui.subscription;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import no.talrimex.faktura.R;
import no.talrimex.faktura.ui.common.BaseActivity;

public class PriceExplainerActivity extends BaseActivity {
	
	public static void startPriceExplainerActivity(Context context){
		Intent intent = new Intent(context, PriceExplainerActivity.class);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_price_explainer);
	}

}
