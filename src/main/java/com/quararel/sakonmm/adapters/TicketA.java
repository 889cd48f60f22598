/*
 * Shows support tickets as rows of id, title, description and a relative age, and opens the
 * ticket's detail screen on a tap. onBindViewHolder turns each ticket's creation text into either
 * a clock time, for tickets from the current day, or a count of days. All ages are measured
 * against a single reference time taken when the adapter is built.
 */
package com.quararel.sakonmm.adapters;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quararel.sakonmm.R;
import com.quararel.sakonmm.activities.TicketDetail;
import com.quararel.sakonmm.items.TicketI;
import com.quararel.sakonmm.mystuffs.MyActivity;
import com.quararel.sakonmm.mystuffs.MyConsts;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class TicketA extends RecyclerView.Adapter<TicketA.TicketH> {
    private MyActivity activity;
    private ArrayList<TicketI> tickets;
    private SimpleDateFormat dateFormat;
    /**
     * createdDate holds each bind's parse result; now is fixed at construction, so ages do not
     * advance while the adapter lives.
     */
    private Date createdDate, now;

    public TicketA(MyActivity activity, ArrayList<TicketI> tickets) {
        this.activity = activity;
        this.tickets = tickets;
        // Only the leading yyyy-MM-dd part is read: parse(String) stops at the end of the pattern,
        // so any trailing time text is ignored and the date lands on local midnight.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        now = new Date();
    }

    @Override
    public int getItemCount() {
        return tickets.size();
    }

    @NonNull
    @Override
    public TicketH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new TicketH(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.ticket_i, parent, false), activity, tickets);
    }

    @Override
    public void onBindViewHolder(@NonNull TicketH holder, final int position) {
        TicketI ticket = tickets.get(position);
        holder.idView.setText(ticket.getId());
        holder.titleView.setText(ticket.getTitle());
        holder.descView.setText(ticket.getDescription());

        String creationDate = ticket.getCreatedDate();
        try {
            createdDate = dateFormat.parse(creationDate);
        } catch (ParseException e) {
            e.printStackTrace();
            // Without a date there is no age: the text is shown as it came.
            holder.timeView.setText(creationDate);
            return;
        }
        // Whole days since that midnight, truncated by long division. A ticket from the previous
        // date, measured 30 hours after its midnight, gives 108000000 / 86400000 = 1, shown as "1
        // day ago".
        long diffInDays = (now.getTime() - createdDate.getTime()) / (1000 * 60 * 60 * 24);
        if (diffInDays == 0) {
            // Created today: show only the HH:mm part after the "T"
            try {
                // For text shaped yyyy-MM-ddTHH:mm:ss, "T" is at index 10, so characters 11 to 15
                // give HH:mm. If the range runs past the end, the exception is swallowed and the
                // full text stays.
                creationDate = creationDate.substring(creationDate.indexOf("T") + 1, +creationDate.indexOf("T") + 6);
            } catch (Exception ignored) {
            }
        } else if (diffInDays == 1) {
            creationDate = diffInDays + " day ago";
        } else {
            creationDate = diffInDays + " days ago";
        }
        holder.timeView.setText(creationDate);
    }

    /**
     * Declared as an inner class, though it uses only the activity and list passed to its
     * constructor.
     */
    class TicketH extends RecyclerView.ViewHolder {
        MyActivity activity;
        ArrayList<TicketI> tickets;
        TextView idView, titleView, descView, timeView;

        TicketH(@NonNull View itemView, final MyActivity activity, final ArrayList<TicketI> tickets) {
            super(itemView);
            this.activity = activity;
            this.tickets = tickets;

            idView = itemView.findViewById(R.id.tti_id);
            titleView = itemView.findViewById(R.id.tti_title);
            descView = itemView.findViewById(R.id.tti_desc);
            timeView = itemView.findViewById(R.id.tti_time);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(activity, TicketDetail.class);
                    // Looks up the ticket at tap time by adapter position and passes its id under
                    // MyConsts.TICKET_ID.
                    intent.putExtra(MyConsts.TICKET_ID, (tickets.get(getAdapterPosition())).getId());
                    activity.startActivity(intent);
                    activity.animateRightTransition();
                }
            });
        }
    }
}
