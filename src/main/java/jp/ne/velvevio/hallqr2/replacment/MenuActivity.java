/*
 * Drives a menu screen that downloads replacement data from a server, lets the user pick one
 * entry, loads the reply into local storage, uploads results and opens the device selection
 * screen. Server replies come back through the JampanTask listener methods, and onNormalResponse
 * dispatches on the function name. The raw "replacement" reply is kept in replacementXML so that
 * getReplacementNo can resolve the open day the user picks into a replacement number. The
 * DataFactory instance holds the stored data, and refreshStatus copies its values into the status
 * views after every change.
 */
package jp.ne.velvevio.hallqr2.replacment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.PermissionChecker;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Xml;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import jp.ne.velvevio.hallqr2.R;
import jp.ne.velvevio.jampanclient.DeviceInfo;
import jp.ne.velvevio.jampanclient.JampanTask;
import jp.ne.velvevio.jampanclient.MultipartData;
import jp.ne.velvevio.jampanclient.SmapUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MenuActivity extends AppCompatActivity implements View.OnClickListener, JampanTask.Listener {
    /**
     * Passed as the first argument to every JampanTask this screen starts.
     */
    final String appFunctionCode = "QR001";
    private DataFactory factory;
    /**
     * Set only by the "replacement" branch of onNormalResponse, and getReplacementNo parses it, so
     * a picked open day can be resolved only after that reply has arrived.
     */
    String replacementXML;
    DeviceInfo deviceInfo;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_replacement_top);
        findViewById(R.id.uploadButton).setOnClickListener(this);
        findViewById(R.id.downloadButton).setOnClickListener(this);

        findViewById(R.id.go0NextView).setOnClickListener(this);
        findViewById(R.id.go1NextView).setOnClickListener(this);
        findViewById(R.id.go2NextView).setOnClickListener(this);
        findViewById(R.id.go4NextView).setOnClickListener(this);
        findViewById(R.id.go5NextView).setOnClickListener(this);
        findViewById(R.id.go6NextView).setOnClickListener(this);
        findViewById(R.id.go7NextView).setOnClickListener(this);

        // Created here in onCreate because onStart calls refreshStatus right afterwards, and
        // refreshStatus reads from it.
        factory= new DataFactory(getApplicationContext());
        setTitle("製造番号の確認");


    }
@Override
protected void onStart(){
    super.onStart();
    // Runs before the agreement and permission checks, so stored data is shown even while one of
    // those dialogs blocks the screen.
    refreshStatus();
    // Agreement is checked before permission, and each failure returns early, so deviceInfo is
    // read only when both pass.
    if (!SmapUtil.getAgreement(this)) {
        // ユーザに情報収集の了解を取っていない場合は処理を中断して了解を取る.
        showAgreementConfirmationDialog();
        return;
    }
    if (!hasReadPhoneState()) {
        showMessageWithNoReadPhoneState();
        return;
    }
    Intent intent = getIntent();
    deviceInfo = (DeviceInfo) intent.getSerializableExtra("deviceInfo");

}
    @Override
    public void onNormalResponse(String appFuctionName, final String result) {

        if("replacement".equals(appFuctionName)){

            replacementXML= result;
            // Null only when parsing fails; a reply with no openDay elements gives an empty list
            // instead.
            List<String> openDayArrayList = getOpenDayArrayList(result);
            if(openDayArrayList==null){
                Toast.makeText(getApplicationContext(), "データがありません。", Toast.LENGTH_SHORT).show();
                return;
            }
            // Kept final so that the click listener can index it with the tapped position `which`.
            final CharSequence[] array= openDayArrayList.toArray(new CharSequence[openDayArrayList.size()]);

            //ダイアログ生成
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            //タイトル
            alertDialog.setTitle("入れ替えを選択してください。");
            //キャンセルボタン表示
            alertDialog.setNegativeButton("キャンセル",null);
            //項目リスト生成
            alertDialog.setItems(
                    array,new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog,int which){
                            String openDay = array[which].toString();
                            // For a record <replacementNo>7</replacementNo><openDay>X1</openDay>,
                            // picking "X1" sends "command=download&replacementNo=7".
                            String replacementNo= getReplacementNo(openDay);

                            new JampanTask(MenuActivity.this)
                                    .execute(appFunctionCode, "command=download&replacementNo="+replacementNo);

                        }
                    });
            //ダイアログ表示
            alertDialog.show();

        }else if(appFuctionName.equals("all")){
            // Existing data must be deleted explicitly before a new load; with no data the reply
            // is loaded at once.
            if(factory.isExistsData()){
                final EditText et = new EditText(this);
                et.setMaxLines(1);
                // One line with a numeric keyboard, since the confirmation code is all digits.
                et.setInputType(InputType.TYPE_CLASS_NUMBER);
                AlertDialog.Builder dialog = new  AlertDialog.Builder(this);
                dialog.setTitle("既存のデータを削除します。");
                dialog.setMessage("削除する場合は、「1234」を入力してOKボタンを押してください。");
                dialog.setView(et);
                dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String pass= et.getText().toString().toUpperCase();
                        // Only the exact text "1234" goes on; any other input closes the dialog
                        // and leaves the stored data as it was.
                        if(pass.equals("1234")){
                            // Clearing comes before loading so old and new data are not mixed, and
                            // the refresh in between shows the emptied state.
                            factory.clearStorage();
                            refreshStatus();
                            // 読み込み実行
                            loadData(result);
                        }
                    }
                });
                dialog.setNegativeButton("キャンセル", null);
                dialog.create().show();

            }else{
                // 読み込み実行
                loadData(result);
            }
        }else if(appFuctionName.equals("upload")){
            Toast.makeText(getApplicationContext(), "アップロードが完了しました。", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onDefaultResponse(String result) {
        // Any reply not handled as a normal response is shown to the user word for word.
        Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
    }

    private void showAgreementConfirmationDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        // The dialog can't be cancelled, so the user must choose: refusing closes the activity,
        // and allowing stores the agreement and then runs the same permission check that onStart
        // runs next.
        alertDialog.setCancelable(false);
        alertDialog.setTitle("警告");
        alertDialog.setMessage("このアプリは電話番号および携帯電話の識別番号(IMEI等)に基づき、サーバーへのアクセスコントロールを実施します。"
                + "これらの個人情報の収集を許可しますか。");
        alertDialog.setPositiveButton("許可する", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                SmapUtil.setAgreement(MenuActivity.this, true);
                if (!hasReadPhoneState()) {
                    showMessageWithNoReadPhoneState();
                }
            }
        });
        alertDialog.setNegativeButton("利用を止める", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        alertDialog.show();
    }
    private void refreshStatus(){
        ((TextView)findViewById(R.id.ua1)).setText(factory.getReplacementNo());
        ((TextView)findViewById(R.id.ub1)).setText(factory.getSectionName());
        ((TextView)findViewById(R.id.uc1)).setText(factory.getOpenDay());
        ((TextView)findViewById(R.id.ud1)).setText(factory.getDeliveryDay());
        // The ids run row by row over five rows of a, b and c, and cursor column i fills ids[i];
        // for example, column 4 fills b2.
        int[] ids= new int[]{R.id.a1, R.id.b1, R.id.c1, R.id.a2, R.id.b2, R.id.c2, R.id.a3, R.id.b3, R.id.c3, R.id.a4, R.id.b4, R.id.c4, R.id.a5, R.id.b5, R.id.c5};
        Cursor cursor = factory.getStatus();
        for (int i = 0; i < 15; i++) {
            ((TextView)findViewById(ids[i])).setText((cursor!=null?cursor.getString(i):""));
        }
        if (cursor != null) {
            // The cursor is used only inside this method, so it is closed here.
            cursor.close();
        }
    }
    @Override
    protected void onStop(){
        super.onStop();
    }
    @Override
    protected void onRestart(){
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * 端末のREAD_PHONE_STATEの取得許可状態を調べる.
     *
     * @return 許可が取れていれば true
     */
    private boolean hasReadPhoneState() {
        // READ_PHONE_STATEの許可が取れているか調べる
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || PermissionChecker.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) ==
                PackageManager.PERMISSION_GRANTED);
    }

    /**
     * READ_PHONE_STATEの取得許可が取れていなかったときにダイアログを表示する.
     */
    private void showMessageWithNoReadPhoneState() {

        // 取得許可依頼ダイアログを表示させる
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        // The dialog can't be cancelled: agreeing requests the permission and refusing closes the
        // activity.
        alertDialog.setCancelable(false);
        alertDialog.setMessage("このアプリに電話番号の読み取り権限を付与してください。");
        alertDialog.setPositiveButton("同意する", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Request code 1 identifies this request in the permission result callback.
                requestPermissions(
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        1);
            }
        });
        alertDialog.setNegativeButton("終了する", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        alertDialog.create().show();
    }


    @Override
    public void onClick(View view) {


        // Every click, including the navigation ones, is blocked until the phone-state permission
        // is granted.
        if (!hasReadPhoneState()) {
            showMessageWithNoReadPhoneState();
            return;
        }

        // ダウンロード・アップロードボタンは、過去にクッキーを取得したことがある場合のみ実行可能.
        if ((view.getId() == R.id.downloadButton || view.getId() == R.id.uploadButton) && !SmapUtil.hasCookie(this)) {
            // ログインしてください. TODO ログイン画面を出す
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            // Reached only for the download or upload buttons when no cookie is stored, and OK
            // closes this activity.
            alertDialog.setMessage("ログインしますか？");
            alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            alertDialog.create().show();
            return;
        }
        // -1 means "don't navigate"; the navigation views map to items 0, 1, 2, 4, 5, 6 and 7, and
        // no view here maps to 3.
        int spinnerItemNo= -1;

        if (view.getId() == R.id.go0NextView) {
            spinnerItemNo=0;
        }
        else if (view.getId() == R.id.go1NextView) {
            spinnerItemNo=1;
        }
        else if (view.getId() == R.id.go2NextView) {
            spinnerItemNo=2;
        }
        else if (view.getId() == R.id.go4NextView) {
            spinnerItemNo=4;
        }
        else if (view.getId() == R.id.go5NextView) {
            spinnerItemNo=5;
        }
        else if (view.getId() == R.id.go6NextView) {
            spinnerItemNo=6;
        }
        else if (view.getId() == R.id.go7NextView) {
            spinnerItemNo=7;
        }
        else if (view.getId() == R.id.downloadButton) { // 製造番号ダウンロード
            // Starts the round trip whose reply arrives as "replacement" in onNormalResponse.
            new JampanTask(this).execute(appFunctionCode, "command=replacement");

        }else if (view.getId() == R.id.uploadButton) { // アップロード
            final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage("結果をアップロードしますか。");
            dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    JampanTask jampanTask= new JampanTask(MenuActivity.this, true);
                    // The multipart body takes its boundary from this same task instance.
                    MultipartData multipartData= new MultipartData(jampanTask.getBoundary());
                    multipartData.setParameter("command", "upload");
                    multipartData.setParameter("replacementNo", factory.getReplacementNo());

                    String data= factory.getXmlData();
                    // The file name is built from the stored replacement number, so number "42"
                    // gives "RES-42.xml".
                    multipartData.setFileData("file", "RES-"+factory.getReplacementNo()+".xml", data);
                    // Called after all the parts are added and before toString turns the body into
                    // the string the task sends.
                    multipartData.setFinalize();
                    jampanTask.execute(appFunctionCode , multipartData.toString());

                }
            });
            dialog.setNegativeButton("キャンセル", null);
            dialog.setCancelable(true);
            dialog.create().show();

        }
        // Only the navigation views set a non-negative item, so download and upload clicks never
        // reach this.
        if(0<=spinnerItemNo){
            // 装置選択画面へ移動
            Intent intent= new Intent(getApplicationContext(), MainActivity.class);
            intent.putExtra("spinnerItemNo", spinnerItemNo);
            startActivity(intent);
        }
    }

    /**
     * Refreshes after the load so the status views show the newly stored values.
     */
    private void loadData(String result){
        factory.loadData(result);
        refreshStatus();
    }




    /**
     * Collects the text of every openDay element in document order; for
     * <openDay>X1</openDay><openDay>X2</openDay> the result is [X1, X2].
     */
    public List<String> getOpenDayArrayList(String result){

        XmlPullParser parser;
        List<String> openDayArrayList= new ArrayList<String>();
        try {
            parser = Xml.newPullParser();
            parser.setInput(new StringReader(result));
            while (parser.next() != XmlPullParser.END_DOCUMENT)
            {
                if(parser.getEventType () == XmlPullParser.START_TAG){
                    String tag= parser.getName();
                    if("openDay".equals(tag)){
                        // The inner next() moves onto the text, and an empty element yields
                        // END_TAG, which is skipped without adding anything.
                        if(parser.next()==XmlPullParser.TEXT){
                            String text= parser.getText();
                            openDayArrayList.add(text);

                        }
                    }

                }
            }
        } catch (XmlPullParserException e) {

            e.printStackTrace();
            // A parse or read failure returns null, and the caller then shows the "no data" toast.
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return openDayArrayList;
    }


    /**
     * Rescans replacementXML, remembering the latest replacementNo text seen, and returns it at
     * the first openDay whose text equals the argument.
     */
    public String getReplacementNo(String openDay){

        XmlPullParser parser;

        try {
            parser = Xml.newPullParser();
            parser.setInput(new StringReader(replacementXML));
            String replacementNo="";
            while (parser.next() != XmlPullParser.END_DOCUMENT)
            {
                if(parser.getEventType () == XmlPullParser.START_TAG){
                    String tag= parser.getName();

                    if("replacementNo".equals(tag)){
                        if(parser.next()==XmlPullParser.TEXT){
                            // This pairing works only when a record's replacementNo comes before
                            // its openDay in the document.
                            replacementNo= parser.getText();
                        }
                    }
                    if("openDay".equals(tag)){
                        if(parser.next()==XmlPullParser.TEXT){
                            String text= parser.getText();
                            if(openDay.equals(text)){
                                return replacementNo;
                            }
                        }
                    }

                }
            }
            // 一致する開店日が無い場合は最後に読んだ入れ替え番号を返す
            return replacementNo;
        } catch (XmlPullParserException e) {

            e.printStackTrace();
            // Parse or read failures return null instead of a number.
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }



}
