/*
 * Hands a picked list to a waiting thread: accept stores it in the shared holder before counting
 * the latch down, so a thread that awaits the latch then sees the value.
 */
package app.web;

import app.result.VoidResult;

import functions.Callback;

import kotlin.jvm.internal.Intrinsics;
import checks.ResultHolder;

import java.util.List;
import java.util.concurrent.CountDownLatch;

public final class ListCallback implements Callback{
    public final ResultHolder holder;
    public final CountDownLatch latch;

    public ListCallback(ResultHolder holder, CountDownLatch latch) {
        this.holder = holder;
        this.latch = latch;
    }

    @Override
    public final Object accept(Object p){
        List picked = (List) p;
        Intrinsics.checkNotNullParameter(picked, "it");
        this.holder.value = picked;
        this.latch.countDown();
        return VoidResult.INSTANCE;
    }
}
