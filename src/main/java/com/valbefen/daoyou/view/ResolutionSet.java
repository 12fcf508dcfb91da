/*
 * Rescales a view tree laid out for a 720x1280 base to the actual screen size. iterateChild sets
 * the shared static ratios from its top call, then walks children before their parent and lets
 * UpdateLayout scale each view's size, minimum size, padding, margins and text size. Each original
 * value is first saved as a string tag on the view, and later passes scale from that tag, so
 * repeated passes over the same view do not compound. The ratios are static, so all callers share
 * whatever setResolution last stored.
 */
package com.valbefen.daoyou.view;

import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valbefen.daoyou.R;
import com.valbefen.daoyou.view.pulltorefresh.PullToRefreshBase;

public class ResolutionSet {

    /**
     * Shared instance; the scaling state itself is static, so any instance sees the same ratios.
     */
    public static ResolutionSet _instance = new ResolutionSet();
    public static float m_nWidth = 720.0f;
    public static float m_nHeight = 1280.0f;
    /**
     * Width and height ratios of the current size to the base size; m_fPro is their minimum, used
     * for text so it fits both axes.
     */
    public static float m_fXpro = 1.0f;
    public static float m_fYpro = 1.0f;
    public static float m_fPro = 1.0f;


    public void iterateChild(View v, int nWidth, int nHeight)
    {
        // Only the outer call passes a positive size; recursive calls pass -1, so the ratios are
        // set once per walk. Each dimension is reduced by 3 before use.
        if(nWidth > 0 && nHeight > 0){
            int appWidth = nWidth -3;
            int appHeight = nHeight -3;
            setResolution(appWidth,appHeight);
        }

        // A PullToRefreshBase is resized itself, but its children are not visited.
        if ((v instanceof ViewGroup) && !(v instanceof PullToRefreshBase))
        {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++)
            {
                View child = vg.getChildAt(i);
                iterateChild(child,-1,-1);
            }
        }
        // Runs after the loop, so children are updated before their parent.
        UpdateLayout(v);
        return;
    }


    public void setResolution(int nX,int nY)
    {
        m_nWidth = nX;
        m_nHeight = nY;
        // Example: nX 1080 and nY 1200 give m_fXpro 1.5, m_fYpro 0.9375 and m_fPro 0.9375.
        m_fXpro = m_nWidth/getBaseWidth();
        m_fYpro = m_nHeight/getBaseHeight();
        m_fPro = Math.min(m_fXpro, m_fYpro);
    }

    public float getXPro()
    {
        return m_fXpro;
    }
    public float getYPro()
    {
        return m_fYpro;
    }
    public float getPro()
    {
        return m_fPro;
    }
    private void UpdateLayout(View view)
    {
        if(view == null)
        {
            return;
        }

        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if(layoutParams == null)
            return;

        //getData the Layout Tag if exist
        int lywidth = getIntValueFromTag(view,R.string.TAG_KEY_WIDTH);
        // Each lookup yields -1 when the tag is absent; the isExistTag flags below tell whether a
        // saved original exists.
        int lyheight = getIntValueFromTag(view, R.string.TAG_KEY_HEIGHT);
        int minWidth = getIntValueFromTag(view,R.string.TAG_KEY_MINWIDTH);
        int minHeight = getIntValueFromTag(view,R.string.TAG_KEY_MINHEIGHT);
        //exist flag
        boolean isExistLayoutWidthTag = isExistTag(view,R.string.TAG_KEY_WIDTH);
        boolean isExistLayoutHeightTag = isExistTag(view,R.string.TAG_KEY_HEIGHT);
        boolean isExistMinWidthTag = isExistTag(view,R.string.TAG_KEY_MINWIDTH);
        boolean isExistMinHeightTag = isExistTag(view,R.string.TAG_KEY_MINHEIGHT);
        boolean isExistpaddingLeftTag = isExistTag(view,R.string.TAG_KEY_PADDINGLEFT);
        boolean isExistpaddingTopTag = isExistTag(view,R.string.TAG_KEY_PADDINGTOP);
        boolean isExistpaddingRightTag = isExistTag(view,R.string.TAG_KEY_PADDINGRIGHT);
        boolean isExistpaddingBottomTag = isExistTag(view,R.string.TAG_KEY_PADDINGBOTTOM);
        boolean isExistMarginLeftTag = isExistTag(view,R.string.TAG_KEY_MARGINLEFT);
        boolean isExistMarginTopTag = isExistTag(view,R.string.TAG_KEY_MARGINTOP);
        boolean isExistMarginRightTag = isExistTag(view,R.string.TAG_KEY_MARGINRIGHT);
        boolean isExistMarginBottomTag = isExistTag(view,R.string.TAG_KEY_MARGINBOTTOM);
        //font size
        float fontSize = getFloatValueFromTag(view,R.string.TAG_KEY_FONTSIZE);

        // layout params width and height
        if(layoutParams.width > 0)
        {
            // Only fixed sizes are scaled; match_parent, wrap_content and zero are not positive
            // and pass through untouched. The first pass saves the raw width as a tag, and later
            // passes scale the saved value instead. Adding 0.50001 before the cast rounds to
            // nearest: 75 * 1.5 = 112.5 becomes 113.
            if(!isExistLayoutWidthTag )
            {
                lywidth = layoutParams.width;
            }
            if(!isExistLayoutWidthTag )
                view.setTag( R.string.TAG_KEY_WIDTH, "" + layoutParams.width);
            layoutParams.width = (int)(lywidth*m_fXpro+0.50001);
            view.setLayoutParams(layoutParams);
        }

        if(layoutParams.height > 0)
        {
            if(!isExistLayoutHeightTag )
            {
                lyheight = layoutParams.height;
            }
            if(!isExistLayoutHeightTag)
                view.setTag( R.string.TAG_KEY_HEIGHT, "" + layoutParams.height);
            layoutParams.height = (int)(lyheight*m_fYpro+0.50001);
            view.setLayoutParams(layoutParams);
        }

        // View minimun width and minimun height
        if (Build.VERSION.SDK_INT >= 16)
        {
            // View.getMinimumWidth and getMinimumHeight exist only from API 16, so older versions
            // keep their minimum sizes unscaled.
            if(view.getMinimumWidth() > 0)
            {
                if(!isExistMinWidthTag)
                {
                    minWidth = view.getMinimumWidth();
                }
                if(!isExistMinWidthTag)
                    view.setTag(R.string.TAG_KEY_MINWIDTH, "" + view.getMinimumWidth());
                view.setMinimumWidth((int)(minWidth*m_fXpro+0.50001));
            }

            if(view.getMinimumHeight() > 0)
            {
                if(!isExistMinHeightTag)
                    minHeight = view.getMinimumHeight();
                if(!isExistMinHeightTag)
                    view.setTag(R.string.TAG_KEY_MINHEIGHT, "" + view.getMinimumHeight());
                view.setMinimumHeight((int)(minHeight*m_fYpro+0.50001));
            }
        }

        //View Spacing
        if(!isExistpaddingLeftTag)
            view.setTag(R.string.TAG_KEY_PADDINGLEFT, "" + view.getPaddingLeft());
        if(!isExistpaddingTopTag)
            view.setTag(R.string.TAG_KEY_PADDINGTOP, "" + view.getPaddingTop());
        if(!isExistpaddingRightTag)
            view.setTag(R.string.TAG_KEY_PADDINGRIGHT, "" + view.getPaddingRight());
        if(!isExistpaddingBottomTag)
            view.setTag(R.string.TAG_KEY_PADDINGBOTTOM, "" + view.getPaddingBottom());

        // The writes just above ensure each padding tag is set. Padding is truncated rather than
        // rounded: 7 * 1.5 = 10.5 becomes 10.
        int nTagPaddingLeft = getIntValueFromTag(view,R.string.TAG_KEY_PADDINGLEFT);
        int nTagPaddingTop = getIntValueFromTag(view,R.string.TAG_KEY_PADDINGTOP);
        int nTagPaddingRight = getIntValueFromTag(view,R.string.TAG_KEY_PADDINGRIGHT);
        int nTagPaddingBottom = getIntValueFromTag(view,R.string.TAG_KEY_PADDINGBOTTOM);
        nTagPaddingLeft = (int)(nTagPaddingLeft * m_fXpro);
        nTagPaddingTop = (int)(nTagPaddingTop * m_fYpro);
        nTagPaddingRight = (int)(nTagPaddingRight * m_fXpro);
        nTagPaddingBottom = (int)(nTagPaddingBottom * m_fYpro);

        // View.setPadding(int left, int top, int right, int bottom);
        view.setPadding(nTagPaddingLeft,nTagPaddingTop,nTagPaddingRight,nTagPaddingBottom);

        // Set the margin of the view  setMargins (int left, int top, int right,int bottom)
        if(layoutParams instanceof ViewGroup.MarginLayoutParams)
        {
            // Margins exist only on MarginLayoutParams; other params get no margin scaling.
            // Margins round like sizes: a 7 px margin at ratio 1.5 becomes 11.
            ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) layoutParams;

            if(!isExistMarginLeftTag)
                view.setTag(R.string.TAG_KEY_MARGINLEFT, param.leftMargin + "");
            if(!isExistMarginTopTag)
                view.setTag(R.string.TAG_KEY_MARGINTOP, param.topMargin + "");
            if(!isExistMarginRightTag)
                view.setTag(R.string.TAG_KEY_MARGINRIGHT, param.rightMargin + "");
            if(!isExistMarginBottomTag)
                view.setTag(R.string.TAG_KEY_MARGINBOTTOM, param.bottomMargin + "");

            int nLeft = getIntValueFromTag(view,R.string.TAG_KEY_MARGINLEFT);
            int nTop = getIntValueFromTag(view,R.string.TAG_KEY_MARGINTOP);
            int nRight = getIntValueFromTag(view,R.string.TAG_KEY_MARGINRIGHT);
            int nBottom = getIntValueFromTag(view,R.string.TAG_KEY_MARGINBOTTOM);

            //保持location
            param.leftMargin = (int)(nLeft*m_fXpro+0.50001);
            param.rightMargin = (int)(nRight*m_fXpro+0.50001);
            param.topMargin = (int)(nTop*m_fYpro+0.50001);
            param.bottomMargin = (int)(nBottom*m_fYpro+0.50001);

            view.setLayoutParams(param);
        }

        //Font Size
        if(view instanceof TextView)
        {
            TextView tv = (TextView)view;
            // A missing font tag reads as -1, so the first pass records the current size in pixels
            // and later passes start from that.
            if(fontSize < 0)
            {
                fontSize = tv.getTextSize();
                view.setTag( R.string.TAG_KEY_FONTSIZE, "" + fontSize);
            }
            // Text scales by the smaller ratio in pixels: 24 px at ratios 1.5 and 0.9375 becomes
            // 22.5 px.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,m_fPro*fontSize);
        }

        return;
    }

    public static boolean isExistTag(View view, int iTag) {
        Object pTag = view.getTag(iTag);
        if (pTag == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns -1 when no tag is set or the tag is not a parseable String. Parsing through double
     * accepts "12.0" and truncates "12.7" to 12.
     */
    public static int getIntValueFromTag(View view, int iTag) {
        int iRet = -1;
        Object pTag = view.getTag(iTag);
        if (pTag != null) {
            try {
                String szTag = (String) pTag;
                iRet = (int) Double.parseDouble(szTag);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return iRet;
    }

    /**
     * Same rules as getIntValueFromTag but keeps the fraction, so a saved text size such as "22.5"
     * is read back exactly.
     */
    public static float getFloatValueFromTag(View view, int iTag) {
        float fRet = -1;
        Object pTag = view.getTag(iTag);
        if (pTag != null) {
            try {
                String szTag = (String) pTag;
                fRet = (float) Double.parseDouble(szTag);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return fRet;
    }

    /**
     * Base design size that all ratios are measured against.
     */
    public static int getBaseWidth()
    {
       return 720;
    }

    public static int getBaseHeight()
    {
        return 1280;
    }
}
