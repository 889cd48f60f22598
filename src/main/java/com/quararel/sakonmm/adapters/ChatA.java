/*
 * Adapts a list of ChatI messages to a list view, picking one of five row layouts by each item's
 * user id. getItemViewType maps ids 1 to 5 onto view types 0 to 4, so a recycled row always
 * carries the holder class its id expects. getView inflates a row and its holder once, then
 * rebinds text and logo visibility on every call. For ids 1, 2, 3 and 5 a delayed Runnable hides
 * the loader, and shownIds lets the bounce animation play only the first time a position is
 * revealed; id 4 rows are bound at once with no delay.
 */
package com.quararel.sakonmm.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quararel.sakonmm.R;
import com.quararel.sakonmm.items.ChatI;
import com.quararel.sakonmm.spinkitlib.SpinKitView;

import java.util.ArrayList;
import java.util.List;

public class ChatA extends BaseAdapter{

    /**
     * Held by reference, not copied, so changes the caller makes show up after
     * notifyDataSetChanged.
     */
    private ArrayList<ChatI> items;


    private AppCompatActivity activity;
    private LayoutInflater inflater;
    /**
     * Positions whose bounce has already played (getItemId returns the position); the list only
     * grows, so each position bounces once per adapter instance, and contains is a linear scan.
     */
    private List<Long> shownIds = new ArrayList<>();

    public ChatA(AppCompatActivity activity, ArrayList<ChatI> items) {
        this.items = items;
        this.activity = activity;
        inflater = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }


    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * One view type per user id (1 to 5), so a recycled row is always of this item's layout.
     */
    @Override
    public int getViewTypeCount() {
        return 5;
    }

    @Override
    public int getItemViewType(int position) {
        // Must fall in 0 to 4 to match getViewTypeCount, so every user id must be 1 to 5; for
        // example, user id 3 gives view type 2.
        return items.get(position).getUserId() - 1;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, which the shownIds checks rely on.
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        // Only the holder matching the item's id is set below; the others stay null.
        Chat1H chat1H = null;
        Chat2H chat2H = null;
        Chat3H chat3H = null;
        ReplyH chatRH = null;
        ChatWImgH chatWImgH = null;

        if(view == null)
        {

            // Only a freshly inflated row plays the in_bottom entry animation; recycled rows skip
            // it.
            int id = items.get(position).getUserId();

            if(id == 1)
            {

                // Inflated with no parent, so the root layout parameters in the XML are not
                // resolved against the list.
                view = inflater.inflate(R.layout.chat1_i, null);
                Animation animation = AnimationUtils.loadAnimation(activity, R.anim.in_bottom);
                view.startAnimation(animation);

                chat1H = new Chat1H(view);

                // Stored as the tag so recycled rows reuse the found views instead of searching
                // again.
                view.setTag(chat1H);



            }

            else if(id == 2)
            {
                view = inflater.inflate(R.layout.chat2_i, null);
                Animation animation = AnimationUtils.loadAnimation(activity, R.anim.in_bottom);
                view.startAnimation(animation);

                 chat2H = new Chat2H(view);

                view.setTag(chat2H);
            }

            else if(id == 3)
            {
                view = inflater.inflate(R.layout.chat3_i, null);
                Animation animation = AnimationUtils.loadAnimation(activity, R.anim.in_bottom);
                view.startAnimation(animation);

                chat3H = new Chat3H(view);

                view.setTag(chat3H);
            }

            else if(id == 4)
            {
                view = inflater.inflate(R.layout.chat_r_i, null);
                Animation animation = AnimationUtils.loadAnimation(activity, R.anim.in_bottom);
                view.startAnimation(animation);

                chatRH = new ReplyH(view);

                view.setTag(chatRH);
            }

            else if(id == 5)
            {
                view = inflater.inflate(R.layout.chat_w_img, null);
                Animation animation = AnimationUtils.loadAnimation(activity, R.anim.in_bottom);
                view.startAnimation(animation);

                chatWImgH = new ChatWImgH(view);

                view.setTag(chatWImgH);
            }

        }
        else {

            // The holder type is chosen from this item's user id; the view types make the list
            // recycle only a row of the same id.
            int id = items.get(position).getUserId();

            if(id == 1)
            {
                chat1H = (Chat1H) view.getTag();
            }
            else if(id == 2)
            {
               chat2H = (Chat2H) view.getTag();
            }
            else if(id == 3)
            {
               chat3H = (Chat3H) view.getTag();
            }
            else if(id == 4)
            {
                chatRH = (ReplyH) view.getTag();
            }
            else if(id == 5)
            {
                chatWImgH = (ChatWImgH) view.getTag();
            }

        }

        // Binding runs for both new and recycled rows, so every changing field is reset here.
        int id = items.get(position).getUserId();

        if(id == 1)
        {
            ChatI chatI = items.get(position);
            chat1H.text.setText(chatI.getMessage());

            if(chatI.isMine())
            {
                chat1H.logo.setVisibility(View.VISIBLE);
            }
            else
            {
                chat1H.logo.setVisibility(View.GONE);
            }

            // getCount is passed as the drawable resource for the right side of the text; 0 shows
            // no drawable.
            chat1H.text.setCompoundDrawablesWithIntrinsicBounds(0, 0, items.get(position).getCount(), 0);

          final Chat1H holder = chat1H;

            // The Handler is created on the thread running getView, so the Runnable runs there
            // after the delay: 1500 ms for id 1 rows, 2000 ms for ids 2, 3 and 5.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    holder.loader.setVisibility(View.INVISIBLE);
                    Long chatId = getItemId(position);
                    // The boxed position is compared with equals; for example, position 4 bounces
                    // the first time it is revealed, and later rebinds only hide the loader and
                    // show the text.
                    if(!shownIds.contains(chatId)) {
                        holder.layout.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.bounce));
                        shownIds.add(getItemId(position));
                    }
                    holder.text.setVisibility(View.VISIBLE);

                }
            }, 1500);
        }

        else if(id == 2)
        {
            ChatI chatI = items.get(position);
            chat2H.text1.setText(chatI.getMessage());
            chat2H.text2.setText(chatI.getName());

            if(chatI.isMine())
            {
                chat2H.logo.setVisibility(View.VISIBLE);
            }
            else
            {
                chat2H.logo.setVisibility(View.GONE);
            }

            chat2H.text1.setCompoundDrawablesWithIntrinsicBounds(0, 0, items.get(position).getCount(), 0);

            final Chat2H holder = chat2H;

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    holder.loader.setVisibility(View.INVISIBLE);
                    Long chatId = getItemId(position);
                    if(!shownIds.contains(chatId)) {
                        holder.layout.startAnimation((AnimationUtils.loadAnimation(activity, R.anim.bounce)));
                        shownIds.add(getItemId(position));
                    }
                    holder.textsLayout.setVisibility(View.VISIBLE);
                }
            }, 2000);
        }

        else if(id == 3)
        {
            ChatI chatI = items.get(position);
            chat3H.text1.setText(chatI.getMessage());
            chat3H.text2.setText(chatI.getName());
            // The third text line shows the avatar value as plain text.
            chat3H.text3.setText(chatI.getAvatar());

            if(chatI.isMine())
            {
                chat3H.logo.setVisibility(View.VISIBLE);
            }
            else
            {
                chat3H.logo.setVisibility(View.GONE);
            }


            // Unlike ids 1 and 2, the right drawable goes on the second text, the name.
            chat3H.text2.setCompoundDrawablesWithIntrinsicBounds(0, 0, items.get(position).getCount(), 0);


            final Chat3H holder = chat3H;

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    holder.loader.setVisibility(View.INVISIBLE);
                    holder.textsLayout.setVisibility(View.VISIBLE);
                    Long chatId = getItemId(position);
                    if(!shownIds.contains(chatId)) {
                        holder.layout.startAnimation((AnimationUtils.loadAnimation(activity, R.anim.bounce)));
                        shownIds.add(getItemId(position));
                    }
                }
            }, 2000);

        }

        else if(id == 4)
        {
            // Reply rows have no loader, logo or animation step and are shown at once.
            ChatI chatI = items.get(position);
            chatRH.text.setText(chatI.getMessage());
        }

        else if(id == 5)
        {
            ChatI chatI = items.get(position);
            chatWImgH.text.setText(chatI.getMessage());

            if(chatI.isMine())
            {
                chatWImgH.logo.setVisibility(View.VISIBLE);
            }
            else
            {
                chatWImgH.logo.setVisibility(View.GONE);
            }

            final ChatWImgH holder = chatWImgH;

            // This Runnable changes no text visibility; it only hides the loader and plays the
            // first bounce.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    holder.loader.setVisibility(View.INVISIBLE);
                    Long chatId = getItemId(position);
                    if(!shownIds.contains(chatId)) {
                        holder.layout.startAnimation((AnimationUtils.loadAnimation(activity, R.anim.bounce)));
                        shownIds.add(getItemId(position));
                    }

                }
            }, 2000);

        }

        return view;
    }

    /**
     * Holder for id 1 rows: caches the logo, the layout that bounces, the loader and the message
     * text.
     */
    class Chat1H{

        ImageView logo;
        RelativeLayout layout;
        SpinKitView loader;

        TextView text;
        Chat1H(View view)
        {
            logo = view.findViewById(R.id.c1_logo);
            layout = view.findViewById(R.id.c1_lay);

            loader = view.findViewById(R.id.c1_loader);

            text = view.findViewById(R.id.c1_text);

        }
    }

    class Chat2H{

        ImageView logo;
        RelativeLayout layout;
        SpinKitView loader;

        LinearLayout textsLayout;

        TextView text1;
        TextView text2;

        Chat2H(View view)
        {
            logo = view.findViewById(R.id.c2_logo);
            layout = view.findViewById(R.id.c2_lay);

            loader = view.findViewById(R.id.c2_loader);

            textsLayout = view.findViewById(R.id.c2_texts);

            text1 = view.findViewById(R.id.c2_text1);
            text2 = view.findViewById(R.id.c2_text2);
        }
    }

    class Chat3H{

        ImageView logo;
        RelativeLayout layout;
        SpinKitView loader;

        LinearLayout textsLayout;

        TextView text1;
        TextView text2;
        TextView text3;
        Chat3H(View view)
        {
            logo = view.findViewById(R.id.c3_logo);
            layout = view.findViewById(R.id.c3_lay);

            loader = view.findViewById(R.id.c3_loader);

            textsLayout = view.findViewById(R.id.c3_texts);

            text1 = view.findViewById(R.id.c3_text1);
            text2 = view.findViewById(R.id.c3_text2);
            text3 = view.findViewById(R.id.c3_text3);
        }
    }

    class ReplyH{

        TextView text;
        ReplyH(View view)
        {
            text = view.findViewById(R.id.cri_text);
        }
    }

    /**
     * Holder for id 5 rows; its bouncing layout is a LinearLayout, unlike the RelativeLayout of
     * ids 1 to 3.
     */
    class ChatWImgH
    {
        ImageView logo;
        LinearLayout layout;
        SpinKitView loader;

        TextView text;
        ChatWImgH(View view)
        {
            text = view.findViewById(R.id.cwi_text);
            logo = view.findViewById(R.id.cwi_logo);
            layout = view.findViewById(R.id.cwi_lay);
            loader = view.findViewById(R.id.cwi_loader);
        }
    }


}
