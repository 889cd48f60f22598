/*
 * Room database base class that exposes one DAO accessor, getMyDao.
 */
package com.quararel.sakonmm.mystuffs;

import android.arch.persistence.room.RoomDatabase;

public abstract class MyAppDb extends RoomDatabase {
    public abstract MyDao getMyDao();
}
