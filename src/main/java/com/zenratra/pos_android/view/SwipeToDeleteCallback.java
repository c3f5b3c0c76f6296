/*
 * Lets RecyclerView rows be swiped only to the left, with no dragging. While a row is swiped, it
 * paints a red background in the revealed strip and a delete icon vertically centred near the
 * right edge. The drawables and the clearing paint are created once in the constructor and reused
 * every frame. The class is abstract because handling the swipe itself, onSwiped, is left to
 * subclasses.
 */
package com.zenratra.pos_android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.zenratra.pos_android.R;

abstract public class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {

    private Drawable deleteIcon;
    private int backgroundColor;
    private Paint clearPaint;
    private ColorDrawable background;

    public SwipeToDeleteCallback(Context context) {
        // 0 disables every drag direction, and LEFT is the only allowed swipe direction.
        super(0, ItemTouchHelper.LEFT);

        background = new ColorDrawable();
        clearPaint = new Paint();
        // CLEAR mode erases the pixels it covers instead of painting a colour.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        deleteIcon = ContextCompat.getDrawable(context, R.drawable.ic_delete_white);
        backgroundColor = ContextCompat.getColor(context, R.color.red_A700);
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // SimpleCallback derives the flags from the directions passed to the constructor.
        return super.getMovementFlags(recyclerView, viewHolder);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder viewHolder1) {
        // Reordering is never accepted, so a drag never moves a row.
        return false;
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        View itemView = viewHolder.itemView;
        int itemHeight = itemView.getBottom() - itemView.getTop();

        // A swipe that was let go and has returned to its start (dX 0, no longer active) draws no
        // background or icon. The strip from right+dX to right is erased instead.
        boolean isCanceled = dX == 0f && !isCurrentlyActive;

        if (isCanceled) {
            clearCanvas(c, itemView.getRight() + dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            return;
        }

        background.setColor(backgroundColor);
        // dX is negative for a left swipe. For example, with right = 1080 and dX = -300, the red
        // area spans 780 to 1080.
        background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
        background.draw(c);

        // The same gap is used above the icon and to its right. With a 120 px row and a 48 px
        // icon, the margin is 36, so the icon spans 996 to 1044 on a 1080 px right edge.
        int deleteIconTop = itemView.getTop() + (itemHeight - deleteIcon.getIntrinsicHeight()) / 2;
        int deleteIconMargin = (itemHeight - deleteIcon.getIntrinsicHeight()) / 2;
        int deleteIconLeft = itemView.getRight() - deleteIconMargin - deleteIcon.getIntrinsicWidth();
        int deleteIconRight = itemView.getRight() - deleteIconMargin;
        int deleteIconBottom = deleteIconTop + deleteIcon.getIntrinsicHeight();

        deleteIcon.setBounds(deleteIconLeft, deleteIconTop, deleteIconRight, deleteIconBottom);
        deleteIcon.draw(c);

        // Called last so the row, translated by dX, is drawn over the background and leaves only
        // the revealed strip visible.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    private void clearCanvas(Canvas c, float left, float top, float right, float bottom) {
        c.drawRect(left, top, right, bottom, clearPaint);
    }

}
