/*
 * Classifies one scanned QR string by trying a fixed series of format checks, and records which
 * format matched, what kind of component it marks and the serial taken from it. The constructor
 * runs initialize at once, so the getters reflect the parse. Each checker runs only while method
 * is still M_NONE, so the first format to match wins. The last checker, others, keeps the raw
 * string as the serial when no format matched.
 */
package jp.ne.velvevio.hallqr2.replacment;

public class QrData {
    /**
     * M_NONE is the "no format matched yet" value that initialize uses to decide whether to try
     * the next checker.
     */
    public static final int
            M_NONE= 0,
            M_NIKKOSO =2,
            M_NICHIDENKYO = 3,
            M_GSCM= 4,
            M_ENTERRISE= 5,
            M_UNIVERSAL = 6,
            M_DAITO_CHILDREN = 7,
            M_SMAP= 8,
            M_LIKE_NICHIDENKYO= 9;


    /**
     * gscm and smap test component>COMP_UNKNOWN, so the real parts must stay above COMP_UNKNOWN.
     */
    public static final int
            COMP_UNKNOWN= 0,
            COMP_CELL= 1,
            COMP_FRAME= 2,
            COMP_BOARD= 3;

    private int component= COMP_UNKNOWN;
    private String serial= "";
    private String separatable="";
    private int method= M_NONE;
    /**
     * The raw scanned text, read by every checker.
     */
    private String qrdata;
    /**
     * The QR string is parsed at construction, so the getters can be used right away.
     */
    public QrData(String qrdata) {
        this.qrdata= qrdata;
        initialize();
    }

    public int getMethod(){
        return method;
    }

    /**
     * This may differ from the raw text: nikkoso rebuilds it, gscm and smap drop a three-character
     * prefix, and enterrise drops the leading letter.
     */
    public String getPureSerial(){
        return serial;
    }
    public int getComponent(){
        return component;
    }
    public String getSeparatable(){
        return separatable;
    }
    /**
     * Stores the value and runs the checkers again; separatable itself isn't read by any checker.
     */
    public void setSeparatable(String separatable){
        this.separatable= separatable;
        initialize();
    }


    private void initialize(){

        // This is the only checker called without the M_NONE guard, because it runs first.
        nikkoso();


        if(method==M_NONE){
            gscm();
        }
        if(method==M_NONE){
            smap();
        }

        // nihon-denkyo
        if(method==M_NONE){
            nichidenkyo();
        }
        if(method==M_NONE){
            daitoChildren();
        }
        if(method==M_NONE){
            likeNichidenkyo();
        }

        //共通形式 英字3数3－数字6桁
        //HPS529-665293
        //UPS216-593604
        //XPS148-069005
        if(method==M_NONE){
            universal();
        }
        //エンタープライズ形式
        if(method==M_NONE){
            enterrise();
        }

        if(method==M_NONE){
            others();
        }

    }

    private void others() {
        // When nothing matched, component stays COMP_UNKNOWN, since gscm and smap reset it.
        serial= qrdata;
    }

    /**
     * The three checks aren't chained, so a later match overwrites an earlier one; board forms are
     * up to 8 characters of digits, e.g. "12345678", or X plus digits, e.g. "X1234".
     */
    private void universal() {
        // Requiring the byte count to equal the character count rules out strings with multibyte
        // characters.
        if(qrdata.length()==13&&qrdata.getBytes().length==13) {
            String part0 = qrdata.substring(0, 3);
            String part1 = qrdata.substring(3, 6);
            String part2 = qrdata.substring(6, 7);
            String part3 = qrdata.substring(7);
            if ((part0.equals("HPS") || part0.equals("UPS") || part0.equals("XPS")) && part1.matches("[0-9]{3}") && part2.equals("-") && part3.matches("[0-9]{6,}")) {
                method = M_UNIVERSAL;
                component = COMP_CELL;
                serial= qrdata;
            }
        }

        if(qrdata.length()<=8&&qrdata.matches("[0-9]{1,}")){
            method = M_UNIVERSAL;
            component= COMP_BOARD;
            serial= qrdata;
        }

        if(qrdata.length()<=8&&qrdata.charAt(0)=='X'&&qrdata.substring(1).matches("[0-9]{1,}")){
            method = M_UNIVERSAL;
            component= COMP_BOARD;
            serial= qrdata;
        }


    }

    private void nikkoso() {
        if (qrdata.length() != 13) return;//ISO-8859 保留1バイトコードがあるので

        //バイト数とキャラクタ長が一致しないものははずす
        if (qrdata.getBytes().length != 13) {
            return;
        }
        boolean flip = false;
        String part0 = qrdata.substring(0, 1);
        String part1 = qrdata.substring(1, 2);
        String part2 = qrdata.substring(2, 4);
        String part3 = qrdata.substring(4, 6);
        String part4 = qrdata.substring(6, 7);
        String part5 = qrdata.substring(7);
        int month = 0;
        try {
            // Maps the two-digit part to an offset: 98 or 99 give 0 or 1, 1 to 12 give 3 to 14,
            // and 13 to 97 give 1 to 85 and set flip; "00" stays 0.
            month = Integer.parseInt(part3);
            if (98 <= month && month <= 99) {
                month = month - 98;
            } else if (1 <= month && month <= 12) {
                month = month + 2;
            } else if (13 <= month && month <= 97) {//データが英字しか無いので反転させる
                month = month - 12;
                flip = true;
            }
        } catch (NumberFormatException e) {
            return;
        }
        // 英字の文字コードに変換する
        month = 64 + month;


        /*
         M:馬蹄コア
         C:キャビネット
         K:キャビネット
         P:ポールテープコア
         1番目
         0:角型フレーム
         1:セル
         2:丸型フレーム
         */

        if ((
                (part0.matches("[MP]") && part1.matches("[0-2]"))
                        ||
                        (part0.matches("[CK]") && part1.matches("[0-3]"))
        )) {


                // Example "M012051123456" gives "12-G", then "12-G2" because part4 is "1", then
                // "12-G2-?" because flip is false and the text starts M0, and finally "12-G2-?
                // M123456" with component COMP_FRAME.
                String sign = part2 + "-" + (char) month;
                if (part4.equals("1")) {
                    sign = sign + "2";
                }
                if (flip==false&&(
                        (part0.matches("[MP]") && part1.matches("[0-1]") )
                                ||
                                (part0.matches("[CK]") && part1.matches("[023]") )
                )
                ) {
                    sign = sign + "-?"; // 先頭から読んだセルと後ろからよんだセルの契約書面と同じになってしまう
                }


                sign = sign + " ";
                // The prefix letter goes into the serial for C, K and M but not for P.
                if (part0.matches("[CKM]")) {
                    sign = sign + part0;
                }
                sign = sign + part5;
                // Can't throw, because the regex checks above already limited part1 to one digit.
                int part1No= Integer.parseInt(part1);
                method= M_NIKKOSO;
                if(part0.matches("[MP]")){
                    // M and P: 0 is frame, 1 is cell, 2 is board; C and K: 0 and 3 are cell, 1 is
                    // board, 2 is frame.
                    switch (part1No){
                        case 0: component= COMP_FRAME; break;
                        case 1: component= COMP_CELL; break;
                        case 2: component= COMP_BOARD; break;
                    }
                }else {
                    switch (part1No){
                        case 0:
                        case 3: component= COMP_CELL; break;
                        case 1: component= COMP_BOARD; break;
                        case 2: component= COMP_FRAME; break;
                    }
                }

                serial= sign;
        }

    }

    private void nichidenkyo() {

        char[] c = qrdata.toCharArray();
        // The full form needs more than four characters, a first character of 1 to 3, an uppercase
        // letter second and '-' at positions 2 and 4; the short-circuit keeps c[2] and c[4] from
        // being read on shorter input.
        if (!(c.length > 4 && (c[0] == '1' || c[0] == '2' || c[0] == '3') && ('A' <= c[1] && c[1] <= 'Z')&& c[2]=='-'&& c[4]=='-')) {
            // Fallback short form, e.g. "2A" or "1o": a first character of 1 to 3 followed by 1 to
            // 9, an uppercase letter or 'o' marks a board.
            if (c.length > 1 && (c[0] == '1' || c[0] == '2' || c[0] == '3') &&( ('1' <= c[1] && c[1] <= '9') || ('A' <= c[1] && c[1] <= 'Z')||('o' ==c[1])
                    )
                    ) {
                method=M_NICHIDENKYO;
                 component= COMP_BOARD;
                 serial=qrdata;
            }
            return;
        }
        method= M_NICHIDENKYO;
        // Only texts starting "1O" with '6' at position 6 get the finer choice: '/' at position 8
        // means cell, and a space there means frame.
        if (c[0] == '1' && c[1] == 'O' && c.length > 8 && c[6] == '6') {
            if (c[8] == '/') {
                component= COMP_CELL;

            }
            if (c[8] == ' ') {
                component= COMP_FRAME;

            }
        }
        if(component==COMP_UNKNOWN){
            // Any full-form text that the rule above didn't classify counts as a cell.
            component= COMP_CELL;
        }

        serial= qrdata;

    }

    void daitoChildren(){
        daitoChildrenCore(qrdata.startsWith("PD")|| qrdata.startsWith("SH"), M_DAITO_CHILDREN);



    }



    void likeNichidenkyo(){
        daitoChildrenCore(qrdata.startsWith("AL")|| qrdata.startsWith("SL")|| qrdata.startsWith("9C")|| qrdata.startsWith("GH"), M_LIKE_NICHIDENKYO);
    }
    void daitoChildrenCore(boolean nameCondition, int md){
        // Only lengths 15 (cell form) and 10 (board form) are considered.
        if ( (qrdata.length() == 15||qrdata.length() == 10))  {
        }else{
            return;
        }


        if(nameCondition){
            // Cell form example "PD-1-123/456789": one digit at position 3, three digits at 5 to 7
            // and six digits after the '/'; position 4 isn't checked.
            if(qrdata.charAt(2)=='-'&&qrdata.charAt(8)=='/'){
                String spart = qrdata.substring(3, 4);
                String qpart= qrdata.substring(5, 8);
                String spart1 = qrdata.substring(9);
                if(qpart.matches("[0-9]{3}")&&spart.matches("[0-9]")&&spart1.matches("[0-9]{6}")){
                    method=md;
                    component = COMP_CELL;
                    serial= qrdata;
                    return;
                }
            }
            // Board form example "PD12/34567"; a 15-character text that fails the cell form can't
            // pass this check, because its tail after position 4 is ten characters long, not five.
            if(qrdata.charAt(4)=='/'){
                String ppart = qrdata.substring(2, 4);
                String part = qrdata.substring(5);
                if(ppart.matches("[0-9]{2}")&&part.matches("[0-9]{5}")){
                    method=md;
                    component = COMP_BOARD;
                    serial= qrdata;
                }

            }

        }


    }


    private void enterrise() {


        if(qrdata.length()!=qrdata.getBytes().length){ //日本語があるので
            return;
        }

        // "A123456789" gives serial "123456789" as a cell, and "B1234567" gives "1234567" as a
        // board.
        if (qrdata.charAt(0) == 'A'&&qrdata.getBytes().length==10&&qrdata.substring(1).matches("^[0-9]+$")) {
            serial= qrdata.substring(1);
            method=M_ENTERRISE;
            component=COMP_CELL;
        }
        if (qrdata.charAt(0) == 'B'&&qrdata.getBytes().length==8&&qrdata.substring(1).matches("^[0-9]+$")) {
            serial= qrdata.substring(1);
            method=M_ENTERRISE;
            component= COMP_BOARD;
        }
    }

    private void gscm() {
        // Component is reset before matching the prefix; "#BDxyz" gives a board with serial "xyz",
        // and texts shorter than three characters never match.
        component = COMP_UNKNOWN;
        String part0 = qrdata.substring(0, Math.min(3, qrdata.length()));
        if (part0.equals("#CE")) {
            component = COMP_CELL;
        }
        if (part0.equals("#FR")) {
            component= COMP_FRAME;
        }
        if (part0.equals("#BD")) {
            component= COMP_BOARD;
        }

        if(component>COMP_UNKNOWN){
            method=M_GSCM;
            serial=qrdata.substring(3);
        }
    }

    private void smap() {
        component = COMP_UNKNOWN;
        // Works the same way as gscm with the prefixes "*1*", "*2*" and "*3*"; for example,
        // "*1*abc" gives a cell with serial "abc".
        String part0 = qrdata.substring(0, Math.min(3, qrdata.length()));
        if (part0.equals("*1*")) {
            component = COMP_CELL;
        }
        if (part0.equals("*2*")) {
            component= COMP_FRAME;
        }
        if (part0.equals("*3*")) {
            component= COMP_BOARD;
        }

        if(component>COMP_UNKNOWN){
            method=M_SMAP;
            serial=qrdata.substring(3);
        }
    }
}
