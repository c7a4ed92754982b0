/*
 * Lights a five-star rating row inside a view: all five score images are first reset to the off
 * icon, then nested checks turn on stars one through five in order.
 */
package net.taldatec.wet.zenitour.view;

import android.view.View;
import android.widget.ImageView;

import net.taldatec.wet.zenitour.R;

public class ScoreUtil
{
    /**
     * 星星评分
     *
     * @param view
     * @param score
     */
    public static void setScore(View view, String score)
    {
        ImageView one = (ImageView) view.findViewById(R.id.score_1);
        ImageView two = (ImageView) view.findViewById(R.id.score_2);
        ImageView three = (ImageView) view.findViewById(R.id.score_3);
        ImageView four = (ImageView) view.findViewById(R.id.score_4);
        ImageView five = (ImageView) view.findViewById(R.id.score_5);
        one.setImageResource(R.drawable.icon_score);
        two.setImageResource(R.drawable.icon_score);
        three.setImageResource(R.drawable.icon_score);
        four.setImageResource(R.drawable.icon_score);
        five.setImageResource(R.drawable.icon_score);
        // The score is compared as a string, not a number: "4.5" is at least "4" but below "5", so
        // four stars light; an empty string lights none, and a null score throws
        // NullPointerException. Each star is checked only if the one before it was lit.
        if (score.compareTo("1") >= 0)
        {
            one.setImageResource(R.drawable.icon_score_on);
            if (score.compareTo("2") >= 0)
            {
                two.setImageResource(R.drawable.icon_score_on);
                if (score.compareTo("3") >= 0)
                {
                    three.setImageResource(R.drawable.icon_score_on);
                    if (score.compareTo("4") >= 0)
                    {
                        four.setImageResource(R.drawable.icon_score_on);
                        if (score.compareTo("5") >= 0)
                        {
                            five.setImageResource(R.drawable.icon_score_on);
                        }
                    }
                }
            }
        }
    }
}
