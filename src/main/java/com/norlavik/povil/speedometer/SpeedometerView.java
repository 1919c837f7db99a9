/*
 * Builds a digital speed readout as a compound view. The attribute-set constructor inflates the
 * speedometer layout into this view, loads three texts from XML attributes, applies asset fonts,
 * and colors the digits from the "color" preference. Callers then replace the texts through the
 * string setters, which need the child views that only that constructor creates.
 */
package com.norlavik.povil.speedometer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SpeedometerView extends RelativeLayout {

    RelativeLayout layout = null;
    TextView backroundview = null;
    TextView frontview = null;
    TextView speedhourview = null;
    Context mContext =null;
    SharedPreferences sp;
    final String TAG ="SPEEDOMETER";
    /**
     * Read from preferences during inflation, green when no "color" value is stored.
     */
    int color ;


    /**
     * Nothing is inflated here, so the TextView fields stay null.
     */
    public SpeedometerView(Context context) {
        super(context);
        this.mContext=context;

    }

    public  SpeedometerView(Context context, AttributeSet attributeSet)
    {
        super(context,attributeSet);
        this.mContext=context;

        TypedArray typedArray = context.obtainStyledAttributes(attributeSet,
                R.styleable.SpeedometerView);

        sp = PreferenceManager.getDefaultSharedPreferences(context);

        String backroundString = typedArray.getString(R.styleable.SpeedometerView_backroundText);
        String frontString = typedArray.getString(R.styleable.SpeedometerView_frontText);
        String speedhourString = typedArray.getString(R.styleable.SpeedometerView_speedhourText);


        color = sp.getInt("color",Color.GREEN);

        // An attribute left out of the XML reads as null; each one falls back to an empty string.
        if(backroundString == null)   backroundString = "";
        if(frontString == null)   frontString = "";
        if(speedhourString == null)   speedhourString = "";


        LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Since attachToRoot is true, the children are added to this view and this view is
        // returned, so the lookups below search the inflated layout.
        layout = (RelativeLayout)layoutInflater.inflate(R.layout.speedometer,this,true);

        backroundview = layout.findViewById(R.id.backround);
        frontview = layout.findViewById(R.id.front);
        speedhourview= layout.findViewById(R.id.speedhour);

        Typeface tf = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/Digital Display.ttf");
        Typeface speedhour = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/speedhourfont.ttf");
        backroundview.setTypeface(tf);
        frontview.setTypeface(tf);
        speedhourview.setTypeface(speedhour);

        backroundview.setText(backroundString);
        frontview.setText(frontString);
        speedhourview.setText(speedhourString);


        // The preference color, passed through ColorTransparentUtils with 15, becomes a string for
        // Color.parseColor. The front digits take the color unchanged, and speedhourview keeps its
        // layout color.
        String scolor =ColorTransparentUtils.convertIntoColor(color,15);
        backroundview.setTextColor(Color.parseColor(scolor));
        frontview.setTextColor(color);

        // Recycled only after all three strings have been read.
        typedArray.recycle();
    }

    public SpeedometerView(Context context, AttributeSet attributeSet, int defaultSettings)
    {
        super(context,attributeSet,defaultSettings);


        this.mContext=context;
    }

    public TextView getBackroundview() {
        return backroundview;
    }

    public TextView getSpeedhourview() {
        return speedhourview;
    }

    public void setSpeedhourview(String speedhour) {
        this.speedhourview.setText(speedhour);
    }

    /**
     * Only requests a redraw; the texts are unchanged.
     */
    public void clear()
    {
        this.invalidate();
    }

    public void setBackroundview(String backround) {
        this.backroundview.setText(backround);
    }

    public TextView getFrontview() {
        return frontview;
    }

    public void setFrontview(String front) {
        this.frontview.setText(front);
    }

    public int getColor() {
        return color;
    }

    /**
     * Stores the value only; texts already shown keep their color.
     */
    public void setColor(int color) {
        this.color = color;
    }
}
