/*
 * Checks customer address records before their operation runs. The email and fixed telephone
 * fields are added to the loaded properties so the validator step can read them. Each record with
 * a non-empty value in either field must pass the format check, or the whole operation stops with
 * an exception.
 */
package kd.drp.dpa.opplugin.inventory;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.drp.mdr.common.StringUtils;
import kd.drp.mdr.common.model.CheckResult;
import kd.drp.mdr.common.status.PhoneType;
import kd.drp.mdr.common.util.ValidateUtils;
import kd.drp.mdr.opplugin.MdrBaseOperationServicePlugIn;

/**
  * Desc: 电话号码、邮箱格式插件
  ****************************************************************************************
  */ 
public class MyCustomerAddressOperationPlugIn extends MdrBaseOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("email");
		fieldKeys.add("fixedtel");
	}
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		// Runs the base class's default save handling inside the operation transaction, after the
		// parent's own begin step.
		defaultBaseSave(e);
	}
	
	/**
	 * Returns a one-element field list holding only customer.
	 */
	protected String[] setDefaultFields(){
		 return new String[]{"customer" };
	}
	
	@Override
	public void onAddValidators(final AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		
        DynamicObject[] dyos = e.getDataEntities();
        // The first bad record ends the loop by throwing, so later records are not checked; an
        // empty or null value skips its check.
        for (DynamicObject dyo : dyos) {
        	String email = dyo.getString("email");
        	String fixedtel = dyo.getString("fixedtel");
        	if(StringUtils.isNotEmpty(email) && !ValidateUtils.checkEmail(email)){
				throw new KDBizException(ResManager.loadKDString("邮箱格式不正确","MyCustomerAddressOperationPlugIn_0", "drp-dpa-opplugin"));
			}
        	if(StringUtils.isNotEmpty(fixedtel)){
        		// The phone check returns a result object rather than a boolean, and its own
        		// message is thrown as is.
        		CheckResult check = ValidateUtils.validPhoneNum(PhoneType.TEL,fixedtel);
    			if(!check.isSuccess()){
    				throw new KDBizException(check.getMsg());
    			}
        	}
		}
	}
}
