/*
 * Shows a form for adding a new child or, when a Child arrives in the "child" extra, editing that
 * one, and posts it to the child save endpoint. onCreate fills the form and the selected gender
 * and relation beans from the passed child. The click handler opens dialogs, built on first use,
 * that write back into the text views and into the sexSimpleBean and relationSimpleBean fields.
 * confirm reads those views and fields, validates them in order and sends the request. On success
 * the screen returns RESULT_OK to its caller and closes.
 */
package net.taldatec.wet.zenitour.ui.me;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.base.BaseActivity;
import net.taldatec.wet.zenitour.bean.Child;
import net.taldatec.wet.zenitour.bean.SimpleBean;
import net.taldatec.wet.zenitour.common.CommonData;
import net.taldatec.wet.zenitour.util.net.HttpListener;
import net.taldatec.wet.zenitour.util.net.HttpTool;
import net.taldatec.wet.zenitour.view.dialog.DateSelectorDialog;
import net.taldatec.wet.zenitour.view.dialog.EditDialog;
import net.taldatec.wet.zenitour.view.dialog.SingleChoiceDialog;

import org.json.JSONObject;

public class ChildAddActivity extends BaseActivity implements View.OnClickListener{

    private Child child;
    /**
     * These hold the current gender and relation choices that confirm reads; they stay null until
     * a match in onCreate or a pick in a dialog sets them.
     */
    private SimpleBean sexSimpleBean,relationSimpleBean;
    private SingleChoiceDialog sexDialog,relationDialog;
    private DateSelectorDialog dateSelectorDialog;
    private List<SimpleBean> familyTagList = CommonData.getFamilyTagList();
    private List<SimpleBean> sexList = new ArrayList<>();
    /**
     * The birthday dialog uses this one format both to parse the stored birthday and to format the
     * picked date, so stored and shown text keep the same yyyy-MM-dd shape.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.childadd);

        // Ids are the list positions written as strings, so a gender value of 1 matches "1" here
        // and is also the row index passed to setChoiceindex later.
        sexList.add(new SimpleBean("0","男孩"));
        sexList.add(new SimpleBean("1","女孩"));
        child = (Child) this.getIntent().getSerializableExtra("child");

        if(child!=null){
            ((TextView)findViewById(R.id.titlelayout_title_tv)).setText("编辑小孩");
            ((TextView)findViewById(R.id.name_tv)).setText(child.name);
            // Gender is compared as text by prefixing an empty string. If no id matches, the field
            // stays empty and sexSimpleBean stays null, so confirm will still ask for a gender.
            String sex = "";
            for (SimpleBean simpleBean:sexList) {
                if(simpleBean.id.equals(""+child.gender)){
                    sexSimpleBean = simpleBean;
                    sex = simpleBean.name;
                    break;
                }
            }
            ((TextView)findViewById(R.id.sex_tv)).setText(sex);
            ((TextView)findViewById(R.id.userinfo_birthday_tv)).setText(child.birthday);
            // Relation uses the same text match; a value with no matching tag id leaves
            // relationSimpleBean null.
            String relation = "";
            for (SimpleBean simpleBean:familyTagList) {
                if(simpleBean.id.equals(""+child.relation)){
                    relationSimpleBean = simpleBean;
                    relation = simpleBean.name;
                    break;
                }
            }
            ((TextView)findViewById(R.id.userinfo_relation_tv)).setText(relation);
        }else{
            ((TextView)findViewById(R.id.titlelayout_title_tv)).setText("添加小孩");
        }


        findViewById(R.id.titlelayout_left_btn).setOnClickListener(this);

        findViewById(R.id.child_info).setVisibility(View.GONE);

        findViewById(R.id.sex).setOnClickListener(this);
        findViewById(R.id.name).setOnClickListener(this);
        findViewById(R.id.userinfo_birthday).setOnClickListener(this);
        findViewById(R.id.userinfo_relation).setOnClickListener(this);
        findViewById(R.id.confirm).setOnClickListener(this);

        // When the user already has a family tag, its name overwrites any relation shown above and
        // the row is disabled. relationSimpleBean may then stay null, and confirm sends no
        // familyTag.
        if(CommonData.user.familyTag!=null){
            ((TextView)findViewById(R.id.userinfo_relation_tv)).setText(CommonData.user.familyTag.name);
            findViewById(R.id.relation_iv).setVisibility(View.INVISIBLE);
            findViewById(R.id.userinfo_relation).setEnabled(false);
        }
    }

    /**
     * Checks name, gender, birthday and relation in that order and shows a toast only for the
     * first missing value. The relation check is skipped when the user already carries a family
     * tag.
     */
    private void confirm(){
        final String name = ((TextView) findViewById(R.id.name_tv)).getText().toString().trim();
        final String birthday = ((TextView) findViewById(R.id.userinfo_birthday_tv)).getText().toString().trim();
        if(TextUtils.isEmpty(name)){
            Toast.makeText(context,"请输入姓名",Toast.LENGTH_SHORT).show();
        }else if(sexSimpleBean==null){
            Toast.makeText(context,"请选择性别",Toast.LENGTH_SHORT).show();
        }else if(TextUtils.isEmpty(birthday)){
            Toast.makeText(context,"请选择出生日期",Toast.LENGTH_SHORT).show();
        }else if(CommonData.user.familyTag==null&&relationSimpleBean==null){
            Toast.makeText(context,"请选择与小孩关系",Toast.LENGTH_SHORT).show();
        }else{
            final Map<String, Object> params = new HashMap<>();
            // childId is added only in edit mode; a new child is posted without it.
            if(child!=null) params.put("childId",child._id);
            params.put("name",name);
            params.put("gender",sexSimpleBean.id);
            params.put("birthday",birthday);

            if(relationSimpleBean!=null)params.put("familyTag",relationSimpleBean.id);
            showProgress();
            HttpTool.doPost(context, CommonData.SERVER + "/api/child/front/save", params, new HttpListener(context) {
                @Override
                public void onComplete(JSONObject response) throws Exception {
                    // The result is set before finish so that the caller's onActivityResult
                    // receives RESULT_OK.
                    setResult(RESULT_OK);
                    Toast.makeText(ChildAddActivity.this.context,"保存成功",Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.name:
                // The name is captured before the dialog opens, so the edit box starts with the
                // current name and the cursor placed after its last character.
                final String name = ((TextView) findViewById(R.id.name_tv)).getText().toString();
                new EditDialog(context, "编辑姓名", new EditDialog.OnClickListener() {
                    @Override
                    public void onClick(String string) {
                        ((TextView)findViewById(R.id.name_tv)).setText(string);
                    }
                }) {
                    @Override
                    public void initViews() {
                        super.initViews();
                        EditText editText = (EditText) findViewById(R.id.dialog_edit_et);
                        editText.setText(name);
                        editText.setSelection(name.length());
                        editText.setHint("请输入姓名");
                        InputFilter[] filters = {new InputFilter.LengthFilter(10)};  //最多10字符
                        editText.setFilters(filters);
                    }
                }.show();
                break;
            case R.id.titlelayout_left_btn:
                finish();
                break;
            case R.id.sex:
                // The dialog is built once and reused on later taps; its list repeats the ids and
                // positions of sexList.
                if(sexDialog==null) {
                    final List<SimpleBean> list = new ArrayList<>();
                    list.add(new SimpleBean("0","男孩"));
                    list.add(new SimpleBean("1","女孩"));
                    final TextView sexTextView = (TextView)findViewById(R.id.sex_tv);
                    sexDialog = new SingleChoiceDialog<SimpleBean>(context,"选择性别",list,"name",new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                            sexSimpleBean=list.get(position);
                            sexTextView.setText(list.get(position).name);
                        }
                    });
                    if (child != null) {
                        // gender is used directly as the row index, which works because ids "0"
                        // and "1" sit at positions 0 and 1.
                        sexDialog.setChoiceindex(child.gender);
                    }
                }
                sexDialog.show();
                break;
            case R.id.userinfo_birthday:
                // This dialog is also built once. Its callback formats the picked Calendar with
                // simpleDateFormat, giving a four-digit year, then the month and day as two digits
                // each, joined by dashes.
                if(dateSelectorDialog==null){
                    final TextView birthdayTextView = (TextView)findViewById(R.id.userinfo_birthday_tv);
                    dateSelectorDialog = new DateSelectorDialog(context, new DateSelectorDialog.OnDateTimeSelectListener() {
                        @Override
                        public void OnDateTimeSelect(Calendar selectCalendar) {
                            birthdayTextView.setText(simpleDateFormat.format(selectCalendar.getTime()));
                        }
                    });

                    // In edit mode the dialog starts at the stored birthday. If that text is
                    // missing or does not parse as yyyy-MM-dd, the exception is printed and the
                    // dialog opens at its own default date.
                    try{
                        if(child!=null){
                            Calendar mCurrentDatetime = Calendar.getInstance();
                            Date date = simpleDateFormat.parse(child.birthday);
                            mCurrentDatetime.setTime(date);
                            dateSelectorDialog.setmCurrentDatetime(mCurrentDatetime);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                dateSelectorDialog.show();
                break;
            case R.id.userinfo_relation:
                if(relationDialog==null) {
                    final List<SimpleBean> familyTagList = CommonData.getFamilyTagList();
                    final TextView relationTextView = (TextView) findViewById(R.id.userinfo_relation_tv);
                    relationDialog = new SingleChoiceDialog<SimpleBean>(context,"选择与小孩关系",familyTagList,"name",new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            relationSimpleBean=familyTagList.get(position);
                            relationTextView.setText(relationSimpleBean.name);
                        }
                    });
                    if (child != null) {
                        // familyTag is shifted down by one to get a row index, so tag 1 highlights
                        // the first row of the tag list.
                        relationDialog.setChoiceindex(child.familyTag-1);
                    }
                    relationDialog.setVisibilitySize(7);
                }
                relationDialog.show();
                break;
            case R.id.confirm:
                confirm();
                break;
        }
    }
}
