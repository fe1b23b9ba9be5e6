/*
 * Shows one help picture chosen by the int "qaId" intent extra: ids 1 through 8 each set a
 * different drawable on the qaimg view.
 */
package org.solvotro.idlebrave;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

public class QAActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qa);
		
		// Bundle.getInt returns 0 for a missing key, and 0 or any value outside 1–8 matches no
		// case, so the image keeps its layout default.
		switch(this.getIntent().getExtras().getInt("qaId")){
		case 1:((ImageView) this.findViewById(R.id.qaimg)).setImageResource(R.drawable.qa_nature);
			break;
		case 2:((ImageView) this.findViewById(R.id.qaimg)).setImageResource(R.drawable.qa_rare);
			break;
		case 3:((ImageView) this.findViewById(R.id.qaimg)).setImageResource(R.drawable.qa_pet);
			break;
		case 4:((ImageView) this.findViewById(R.id.qaimg)).setImageResource(R.drawable.qa_login);
			break;
		case 5:((ImageView) this.findViewById(R.id.qaimg)).setImageResource(R.drawable.qa_error);
			break;
		case 6:((ImageView) this.findViewById(R.id.qaimg)).setImageResource(R.drawable.qa_cross);
			break;
		case 7:((ImageView) this.findViewById(R.id.qaimg)).setImageResource(R.drawable.qa_night);
			break;
		case 8:((ImageView) this.findViewById(R.id.qaimg)).setImageResource(R.drawable.qa_pic);
			break;
			
		}
	}
}
