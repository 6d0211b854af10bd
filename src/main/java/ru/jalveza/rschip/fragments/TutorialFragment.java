/*
 * Shows a six-page swipeable tutorial with a row of six circle indicators that mark the current
 * page. onCreate publishes the fragment through a static accessor. onCreateView inflates the
 * layout, installs an adapter of six page fragments, links page selection to setActiveCircle and
 * then binds the circle views. Pages 0 and 4 style their text with colored spans, and page 0 opens
 * the site on tap. The button on the last page starts the Bluetooth search through MainActivity
 * and stores a preference flag that records the tutorial as finished.
 */
package ru.jalveza.rschip.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ru.jalveza.rschip.R;
import ru.jalveza.rschip.activities.MainActivity;
import ru.jalveza.rschip.utils.CustomViewPager;

public class TutorialFragment extends Fragment
{
    /**
     * Set in onCreate and never cleared here, so getInstance returns null before the first
     * onCreate and afterwards the most recently created instance.
     */
    private static TutorialFragment instance;

    public static TutorialFragment getInstance()
    {
        return instance;
    }

    CustomViewPager mPager;
    MyAdapter mAdapter;
    /**
     * Sets both the indicator array size and the adapter's page count, which keeps pages and
     * circles one-to-one; the six circle bindings below and the six page cases must change along
     * with it.
     */
    private static int circlesCount = 6;
    private ImageView[] circles = new ImageView[circlesCount];

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_tutorial, container, false);
        // Replaces the action bar's custom view with the tutorial one; it goes through the
        // framework getActionBar, so the host activity is assumed to have a framework action bar.
        getActivity().getActionBar().setCustomView(R.layout.action_bar_tutor);

        mPager = (CustomViewPager) root.findViewById(R.id.pager_tutorial);
        // Uses the activity's fragment manager rather than this fragment's child manager, so the
        // page fragments are attached to the activity.
        mAdapter = new MyAdapter(getActivity().getSupportFragmentManager());
        mPager.setAdapter(mAdapter);
        mPager.setPagingEnabled(true);
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int i, float v, int i1)
            {
            }

            @Override
            public void onPageSelected(int i)
            {
                // The selected page index goes straight to setActiveCircle, so page k lights
                // circle k.
                setActiveCircle(i);
            }

            @Override
            public void onPageScrollStateChanged(int i)
            {
            }
        });

        // Binds one indicator per page, and index k here must match page k in the adapter; all six
        // are bound before the view is returned.
        circles[0] = (ImageView) root.findViewById(R.id.circle0);
        circles[1] = (ImageView) root.findViewById(R.id.circle1);
        circles[2] = (ImageView) root.findViewById(R.id.circle2);
        circles[3] = (ImageView) root.findViewById(R.id.circle3);
        circles[4] = (ImageView) root.findViewById(R.id.circle4);
        circles[5] = (ImageView) root.findViewById(R.id.circle5);

        return root;
    }

    /**
     * Paints circle i red and every other circle grey, so at most one is highlighted. For example,
     * i = 2 leaves circles 0, 1, 3, 4 and 5 grey, and any i outside 0 to 5 greys all six.
     */
    public void setActiveCircle(int i)
    {
        for (int k = 0; k < circlesCount; k++)
        {
            if (k != i)
            {
                circles[k].setImageResource(R.drawable.grey_circle);
            } else
            {
                circles[k].setImageResource(R.drawable.red_circle);
            }
        }
    }

    /**
     * Holds a fixed array of page fragments built once in the constructor and returns the same
     * instance for a position each time it is asked.
     */
    private class MyAdapter extends FragmentPagerAdapter
    {
        private int itemsCount = circlesCount;
        Fragment fragments[] = new Fragment[itemsCount];

        public MyAdapter(FragmentManager fm)
        {
            super(fm);
            for (int i = 0; i < itemsCount; i++)
            {
                final int finalI = i;
                // Each page is an anonymous Fragment whose layout is chosen by the captured
                // finalI, which is copied because an anonymous class can only read final locals.
                fragments[i] = new Fragment()
                {
                    @Override
                    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
                    {
                        View root = null;
                        switch (finalI)
                        {
                            case 0:
                                root = inflater.inflate(R.layout.help_0, container, false);
                                final String inetAddressHeader = getResources().getString(R.string.tutor_become_our_client);
                                final String inetAddress = getResources().getString(R.string.site);
                                // Builds the header, a newline and the site text, then colors from
                                // the end of the header to the end of the string, which is the
                                // newline plus the site. With a 10-character header and an
                                // 8-character site, the span runs from 10 to 19 and covers 9
                                // characters.
                                SpannableString sInet = new SpannableString(inetAddressHeader + "\n" + inetAddress);
                                sInet.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.ourRed)), inetAddressHeader.length(), sInet.length(), 0);
                                TextView tvInet = (TextView) root.findViewById(R.id.tv_tutor_become_client_link);
                                tvInet.setText(sInet);
                                tvInet.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        Intent i = new Intent(Intent.ACTION_VIEW);
                                        // The site string resource is parsed directly as the URI
                                        // handed to any ACTION_VIEW handler.
                                        i.setData(Uri.parse(inetAddress));
                                        startActivity(i);
                                    }
                                });
                                break;
                            case 1:
                                root = inflater.inflate(R.layout.help_1, container, false);
                                break;
                            case 2:
                                root = inflater.inflate(R.layout.help_2, container, false);
                                break;
                            case 3:
                                root = inflater.inflate(R.layout.help_3, container, false);
                                break;
                            case 4:
                                root = inflater.inflate(R.layout.help_4, container, false);
                                final String attentionHeader = getResources().getString(R.string.tutor_attention);
                                final String attentionText = getResources().getString(R.string.tutor_do_not_switch);
                                // Colors only the header prefix, from 0 to the header length,
                                // which leaves the space and the body text in the default color.
                                SpannableString sAttention = new SpannableString(attentionHeader + " " + attentionText);
                                sAttention.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.ourRed)), 0, attentionHeader.length(), 0);
                                TextView tvAttention = (TextView) root.findViewById(R.id.tv_tutor_attention);
                                tvAttention.setText(sAttention);
                                break;
                            case 5:
                                root = inflater.inflate(R.layout.help_5, container, false);
                                View b = root.findViewById(R.id.bt_finish_tutor);
                                b.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        // Starts the Bluetooth search through the activity's
                                        // static instance before marking the tutorial as done.
                                        MainActivity.getInstance().startBluetoothSearch();
                                        // Stored in the activity's private preferences, and commit
                                        // writes it synchronously during the click.
                                        getActivity().getPreferences(Context.MODE_PRIVATE).edit().putBoolean("TUTORIAL_ENDED", true).commit();
                                    }
                                });
                                break;
                        }
                        return root;
                    }
                };
            }
        }

        @Override
        public int getCount()
        {
            // Equal to circlesCount, so the pager asks for positions 0 to 5.
            return itemsCount;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return "";
        }

        @Override
        public Fragment getItem(int position)
        {
            // Returns the prebuilt fragment and does not create a new one; a position outside 0 to
            // 5 would be out of the array's bounds.
            return fragments[position];
        }
    }
}
