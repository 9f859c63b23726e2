/*
 * Shows a nine-button speed-dial pad and reports the pressed digit back to a caller. A caller
 * opens it through newInstance, which starts the activity and stores the listener in a static
 * field. onCreate wires each button to read its digit label, pass the parsed number to that
 * listener and close. On creation it also loads each button's speed-dial icon through Picasso and
 * fades the root view in, and on pause it swaps in a fade-out exit transition.
 */
package se.dw.rocketlauncher.Utilities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import se.dw.rocketlauncher.App;
import se.dw.rocketlauncher.R;
import se.dw.rocketlauncher.base.BaseActivity;
import se.dw.rocketlauncher.dialpad.DialpadTextView;
import se.dw.rocketlauncher.settings.Settings;

public class DialpadActivity extends BaseActivity
{

	/**
	 * Runs on every pause, so the fade-out transition applies however the pad is left, including
	 * the finish() after a button press.
	 */
	@Override protected void onPause()
	{
		super.onPause();
		overridePendingTransition(R.anim.noanim,R.anim.fade_out);
	}
	private Handler handler;
	/**
	 * Static, so it is shared by every instance and stays set until the next newInstance call
	 * replaces it; when it is null, a press only closes the pad.
	 */
	static private Dialpadlistener listener;

	public interface Dialpadlistener
	{
		public void setResult(int result);
	}

	@Override protected int getLayoutResource()
	{
		return R.layout.activity_dialpad;
	}

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);


		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			Window w = getWindow();
			w.setFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

			w.setFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
		// Resets the app-wide dial result to -1 each time the pad is created.
		App.dialresult = -1;
		handler = new Handler();
		int[] buttons = new int[]{R.id.one,R.id.two,R.id.three,R.id.four,R.id.five,R.id.six,R.id.seven,R.id.eight,R.id.nine};
		for(int i : buttons)
		{
			findViewById(i).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(final View v)
				{
					// Each button is expected to wrap one ViewGroup holding the digit label and
					// the icon; the digit is read from the label text, so a button labelled "7"
					// reports 7.
					ViewGroup group = (ViewGroup)((ViewGroup)v).getChildAt(0);
					DialpadTextView textView = null;
					ImageView icon = null;
					for(int i = 0;i<group.getChildCount();i++)
					{
						if(group.getChildAt(i) instanceof DialpadTextView)
						{
							textView = (DialpadTextView)group.getChildAt(i);
						}
						else if(group.getChildAt(i) instanceof ImageView)
						{
							icon = (ImageView) group.getChildAt(i);
						}

					}
					if(listener!=null)
					{
						listener.setResult(Integer.parseInt(textView.getText().toString()));
					}
					// Closes after every press, whether or not a listener is set.
					finish();
				}
			});
		}

		updateSpeedDial();
		animateIn();
	}


	private void updateSpeedDial()
	{

		int[] buttons = new int[]{R.id.one,R.id.two,R.id.three,R.id.four,R.id.five,R.id.six,R.id.seven,R.id.eight,R.id.nine};
		for(int i : buttons)
		{
			// Same layout walk as the click handler; a button whose digit has no stored icon keeps
			// whatever image its layout gives it.
			ViewGroup group = (ViewGroup)((ViewGroup)findViewById(i)).getChildAt(0);
			ImageView icon = null;
			DialpadTextView textView = null;
			for(int c = 0;c<group.getChildCount();c++)
			{
				if(group.getChildAt(c) instanceof DialpadTextView)
				{
					textView = (DialpadTextView)group.getChildAt(c);
				}
				else if(group.getChildAt(c) instanceof ImageView)
				{
					icon = (ImageView) group.getChildAt(c);

				}

			}
			if(icon!=null && textView!=null)
			{
				Uri uri = Utilities.getSpeedDialIcon(textView.getText().toString());
				if(uri!=null)
				{
					Picasso.with(this).load(uri).into(icon);
				}
			}
		}

	}

	private void animateIn()
	{
		Animation anim = AnimationUtils.loadAnimation(DialpadActivity.this,R.anim.fade_in_fast);
		// Duration scales with the animation setting, so a factor of 4 gives 200 ms.
		anim.setDuration(Settings.getAnimationFactor()*50);
		findViewById(R.id.root).startAnimation(anim);
	}



	public static void newInstance(Context context, Dialpadlistener listener)
	{
		// The listener is stored after the start call, not passed in the intent.
		Intent dial = new Intent(context,DialpadActivity.class);
		context.startActivity(dial);
		DialpadActivity.listener = listener;
	}
}
