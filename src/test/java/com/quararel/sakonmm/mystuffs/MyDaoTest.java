package com.quararel.sakonmm.mystuffs;

import static org.junit.Assert.assertEquals;

import android.arch.persistence.room.Room;

import com.quararel.sakonmm.items.FeedsI;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyDaoTest {

    @Test
    public void feedsComeBackInPlaceAndDeleteByIdRemovesOne() {
        MyAppDb db = Room.databaseBuilder(RuntimeEnvironment.getApplication(), MyAppDb.class, "QuararelDB")
                .allowMainThreadQueries().build();
        // As MDMOther.showSuccessAlert inserts a ticket, then as InvoiceUpload inserts an
        // uploaded and a cancelled invoice (both with an empty title).
        db.getMyDao().insertFeed(new FeedsI("Other Request", 0, "101", "Your Other Request has been submitted."));
        db.getMyDao().insertFeed(new FeedsI("", 9, "202", "Invoice uploaded."));
        db.getMyDao().insertFeed(new FeedsI("", 12, "303", "Invoice cancelled."));

        FeedsI feed = db.getMyDao().getAllFeeds().get(0);
        assertEquals("Other Request", feed.getTitle());
        assertEquals(0, feed.getType());
        assertEquals("101", feed.getContent());
        assertEquals("Your Other Request has been submitted.", feed.getHeader());

        // As FeedsA's delete button: by the row id of the tapped feed.
        db.getMyDao().deleteFeed(db.getMyDao().getAllFeeds().get(1).feedId);
        List<FeedsI> left = db.getMyDao().getAllFeeds();
        assertEquals(2, left.size());
        assertEquals("101", left.get(0).getContent());
        assertEquals("303", left.get(1).getContent());
        db.close();
    }
}
