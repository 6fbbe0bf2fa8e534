/*
 * Insert result fields reused for updates; toString includes the inherited fields.
 */
package com.sybefen.erpdss.dbproxy.model.result;

import lombok.ToString;

@ToString(callSuper = true)
public class UpdateDataResult extends InsertDataResult {


}
