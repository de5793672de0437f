/*
 * Custom header bar that inflates the header layout, adds it as its only child and wires the left
 * and right image buttons to a single listener. Clicks are forwarded only when a listener has been
 * set with setClickListener; before that they are ignored. Because the check happens at click
 * time, the listener can be set or replaced at any point after construction.
 */
package com.telnolor.cyberlink.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.telnolor.cyberlink.R;
import com.telnolor.cyberlink.interfaces.BaseHeaderListener;

public class BaseHeader extends LinearLayout {
    private Context context;
    private View root;
    private LayoutInflater inflater;
    private RelativeLayout headerLeftButtonHolder;
    private FrameLayout headerRightButtonHolder;
    public ImageView imageButtonRight;
    private ImageView imageButtonLeft;
    private ImageView title;
    private BaseHeaderListener clickListener;

    public BaseHeader(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null parent drops the layout root's own parameters. That is why
        // explicit ones are set next: fill both directions with weight 1.
        this.root = this.inflater.inflate(R.layout.header, null);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);

        root.setLayoutParams(layoutParams);

        this.addView(root);

        // initUI must run after root is inflated, because it looks up the buttons inside root.
        initUI();
    }

    /**
     * Setzt einen Listener welcher die Header Interaktion kontrolliert
     * @param headerListener Listener
     */
    public void setClickListener(BaseHeaderListener headerListener)
    {
        clickListener = headerListener;
    }

    /**
     * Setzt das Bild des Rechten Buttons
     * @param resID Resourcen ID des neuen Bildes
     */
    public void setRightImageResource(int resID)
    {
        imageButtonRight.setImageResource(resID);
    }

    /**
     * Hiding uses INVISIBLE rather than GONE, so the button keeps its space and the rest of the
     * header does not shift.
     */
    public void setHeaderRightButtonVisibility(boolean visible)
    {
        if(visible)
        {
            imageButtonRight.setVisibility(View.VISIBLE);
        }
        else
        {
            imageButtonRight.setVisibility(View.INVISIBLE);
        }
    }

    private void initUI()
    {

        // The casts assume the layout defines these ids as ImageViews. If either button id is
        // missing, its lookup gives null and the setOnClickListener call below fails.
        imageButtonLeft = (ImageView)root.findViewById(R.id.imageButtonLeft);
        imageButtonRight = (ImageView)root.findViewById(R.id.imageButtonRight);
        title = (ImageView)root.findViewById(R.id.title);

        imageButtonRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(clickListener != null)
                {
                    clickListener.onButtonRightClick(v);
                }
            }
        });

        imageButtonLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(clickListener != null)
                {
                    clickListener.onButtonLeftClick(v);
                }
            }
        });
    }
}
