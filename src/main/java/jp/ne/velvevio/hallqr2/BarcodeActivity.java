/*
 * Shows up to four scanner setup barcode images. Each image is toggled by its own switch, and a
 * radio group picks which model's image set fills the first three slots. onCreate registers this
 * activity as the listener for all four switches and the radio group, so the two onCheckedChanged
 * overloads tell the events apart by view id. Choosing the old model hides and unchecks the fourth
 * switch and hides its barcode, since only the S740 has a fourth image. Any menu item, including
 * the up arrow, closes the screen.
 */
package jp.ne.velvevio.hallqr2;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Switch;

public class BarcodeActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener,RadioGroup.OnCheckedChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode);

        // Shows the up arrow; its tap reaches onOptionsItemSelected, which finishes the activity.
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ((Switch)findViewById(R.id.switch1)).setOnCheckedChangeListener(this);
        ((Switch)findViewById(R.id.switch2)).setOnCheckedChangeListener(this);
        ((Switch)findViewById(R.id.switch3)).setOnCheckedChangeListener(this);
        ((Switch)findViewById(R.id.switch4)).setOnCheckedChangeListener(this);
        ((RadioGroup)findViewById(R.id.scannerGroup)).setOnCheckedChangeListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Switch N controls barcode N. INVISIBLE rather than GONE keeps the image's space
        // reserved, so the other barcodes do not move when one is toggled.
        switch(buttonView.getId()) {
            case R.id.switch1:
                findViewById(R.id.barcode1).setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
                break;
            case R.id.switch2:
                findViewById(R.id.barcode2).setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
                break;
            case R.id.switch3:
                findViewById(R.id.barcode3).setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
                break;
            case R.id.switch4:
                findViewById(R.id.barcode4).setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
                break;
        }
    }


    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch(checkedId){
        // switch4 becomes visible again, but barcode4 stays hidden until that switch is turned on.
        case R.id.radioNewModel:
            ((ImageView) findViewById(R.id.barcode1)).setImageResource(R.drawable.ic_s740_factory_reset);
            ((ImageView) findViewById(R.id.barcode2)).setImageResource(R.drawable.ic_s740_spp);
            ((ImageView) findViewById(R.id.barcode3)).setImageResource(R.drawable.ic_s740_raw_mode);
            // 4つ目のバーコードはS740のみのため
            findViewById(R.id.switch4).setVisibility(View.VISIBLE);
            break;
        case R.id.radioOldModel:
            ((ImageView) findViewById(R.id.barcode1)).setImageResource(R.drawable.ic_chs7_factory_reset);
            ((ImageView) findViewById(R.id.barcode2)).setImageResource(R.drawable.ic_chs7_spp);
            ((ImageView) findViewById(R.id.barcode3)).setImageResource(R.drawable.ic_chs7_raw_mode);
            // 4つ目のバーコードはS740のみのため
            findViewById(R.id.barcode4).setVisibility(View.INVISIBLE);
            // Unchecking switch4 fires onCheckedChanged for it when it was on, which hides
            // barcode4 again. Going back to the new model then shows the switch in its off state.
            findViewById(R.id.switch4).setVisibility(View.INVISIBLE);
            ((Switch) findViewById(R.id.switch4)).setChecked(false);
            break;
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item, including the home/up arrow, simply closes this screen.
        finish();
        return true;
    }
}
