/*
 * Gives a list row a checked state of its own that a ListView can drive through the Checkable
 * interface. setChecked and toggle both update the flag and then repaint the background, while
 * isChecked only reads it.
 */
package jp.ne.velvevio.hallqr2.replacment;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

/**
 * CheckableRelativeLayout
 */
public class CheckableRelativeLayout extends RelativeLayout implements Checkable {

    // チェック状態を保持するフィールド変数
    private boolean selected = false;

    /**
     * コンストラクタ
     */
    public CheckableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * レイアウトインフレート後呼び出しメソッド
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * チェック状態設定メソッド
     */
    @Override
    public void setChecked(boolean checked) {
        // The flag must be stored before the repaint, because changeBackgroundColor reads it.
        selected = checked;
        changeBackgroundColor();
    }

    /**
     * チェック状態取得メソッド
     *
     * @return チェック状態を返す
     */
    @Override
    public boolean isChecked() {
        return selected;
    }

    /**
     * チェック状態反転メソッド
     */
    @Override
    public void toggle() {
        selected = !selected;
        changeBackgroundColor();
    }

    /**
     * 背景カラー変更処理
     */
    private void changeBackgroundColor() {
        // A checked row gets the fixed highlight color and an unchecked row gets white. The
        // constructor sets neither color, so the layout's own background shows until the first
        // setChecked or toggle call.
        this.setBackgroundColor(
                selected ? Color.rgb(175, 223, 228) : Color.WHITE);
    }

}
