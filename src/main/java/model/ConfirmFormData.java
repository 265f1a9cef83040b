/*
 * Serializable application form that carries counts per application type and the applicant's
 * details between screens, and finally writes itself into a registration request. The int counts
 * default to 0 and are always sent; string fields may be null and then go out as empty values.
 */
package model;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

import rest.RegisterRequestTask;

/**
 * 申請内容: JSDC060 で入力され、JSDC070 で確認して登録する。
 */
public final class ConfirmFormData implements Serializable {
    public int type10Count;
    public int type11OneYearCount;
    public int type11ThreeYearCount;
    public int type11FiveYearCount;
    public int type14Count;
    public int type15ACount;
    public int type15BCount;
    public int type15CCount;
    public String licenseNo;
    public String zipCode;
    public String address;
    public String applicantName;
    public String applicantKanaName;
    public String birthday;
    public String phone1;
    public String phone2;
    public int nameEngRequested;
    public String nameEng;
    public String policeStation;
    public String mailAddress;

    /**
     * 登録リクエストに各項目を同じ名前のパラメータとして追加する。
     */
    public void applyTo(RegisterRequestTask task) throws UnsupportedEncodingException {
        // Parameter names match the field names one to one, and ints go out as decimal text, so a
        // count of 0 is sent as "0" rather than left out. This must run before the task is
        // executed, because doInBackground reads the parameters built here; calling it twice
        // appends every field again.
        task.addParameter("type10Count", String.valueOf(type10Count));
        task.addParameter("type11OneYearCount", String.valueOf(type11OneYearCount));
        task.addParameter("type11ThreeYearCount", String.valueOf(type11ThreeYearCount));
        task.addParameter("type11FiveYearCount", String.valueOf(type11FiveYearCount));
        task.addParameter("type14Count", String.valueOf(type14Count));
        task.addParameter("type15ACount", String.valueOf(type15ACount));
        task.addParameter("type15BCount", String.valueOf(type15BCount));
        task.addParameter("type15CCount", String.valueOf(type15CCount));
        task.addParameter("licenseNo", licenseNo);
        task.addParameter("zipCode", zipCode);
        task.addParameter("address", address);
        task.addParameter("applicantName", applicantName);
        task.addParameter("applicantKanaName", applicantKanaName);
        task.addParameter("birthday", birthday);
        task.addParameter("phone1", phone1);
        task.addParameter("phone2", phone2);
        task.addParameter("nameEngRequested", String.valueOf(nameEngRequested));
        task.addParameter("nameEng", nameEng);
        task.addParameter("policeStation", policeStation);
        task.addParameter("mailAddress", mailAddress);
    }
}
