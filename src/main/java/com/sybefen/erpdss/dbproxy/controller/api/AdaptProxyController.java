/*
 * Exposes data-sync endpoints that create, update and query records through AdaptProxyService,
 * plus a login that opens a Sa-Token session. Each data endpoint wraps its service call in a
 * Result. On success the service output becomes the data; any exception is caught, logged and
 * turned into the SYSTEM_ERROR code with the exception message, so callers read the failure from
 * the body. Each data endpoint also saves the thread name before the call and restores it
 * afterwards.
 */
package com.sybefen.erpdss.dbproxy.controller.api;

import cn.dev33.satoken.annotation.SaIgnore;
import cn.dev33.satoken.context.SaHolder;
import cn.dev33.satoken.stp.StpUtil;

import com.sybefen.erpdss.dbproxy.config.SettingManager;
import com.sybefen.erpdss.dbproxy.constant.ResultEnum;
import com.sybefen.erpdss.dbproxy.exception.LoginFailedException;
import com.sybefen.erpdss.dbproxy.model.DssDataDto;
import com.sybefen.erpdss.dbproxy.model.UserSetting;
import com.sybefen.erpdss.dbproxy.model.arg.QueryBySqlArg;
import com.sybefen.erpdss.dbproxy.model.arg.QueryByTimeFilterArg;
import com.sybefen.erpdss.dbproxy.model.arg.SaveSqlArg;
import com.sybefen.erpdss.dbproxy.model.result.InsertDataResult;
import com.sybefen.erpdss.dbproxy.model.result.ListResult;
import com.sybefen.erpdss.dbproxy.model.result.Result;
import com.sybefen.erpdss.dbproxy.model.result.UpdateDataResult;
import com.sybefen.erpdss.dbproxy.service.AdaptProxyService;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/dbadapt/proxy/api")
public class AdaptProxyController {

    private static final Logger log = LoggerFactory.getLogger(AdaptProxyController.class);

    @Autowired
    private AdaptProxyService adaptProxyService;
    @Autowired
    private SettingManager settingManager;

    /**
     * 登录
     * @param username 用户名
     * @param password 密码
     * @return {@link Result} 默认不返回任何数据
     */
    @RequestMapping("login")
    @SaIgnore
    public Result<String> login(String username, String password) {
        // Credentials are checked against the one UserSetting returned by SettingManager.
        UserSetting userSetting = settingManager.getUserSetting();

        if (userSetting.match(username, password)) {
            // Every successful login uses the same fixed login id, so all clients share one
            // session identity.
            StpUtil.login(-10000);
            return Result.newSuccess();
        } else {

            // Sets HTTP 401 on the current response before the LoginFailedException leaves the
            // method.
            SaHolder.getResponse().setStatus(HttpServletResponse.SC_UNAUTHORIZED);

            throw new LoginFailedException();
        }
    }

    /**
     * 创建
     *
     * @param requestArg 请求参数
     * @return {@link Result < InsertDataResult >}
     */
    @PostMapping("/create")
    public Result<InsertDataResult> insertData(@RequestBody SaveSqlArg requestArg) {
        Result<InsertDataResult> result = new Result<>();
        // Saved so the name can be restored below; servlet worker threads are reused, so a name
        // set during the call would otherwise carry over to later requests.
        String oldName = Thread.currentThread().getName();
        try {
            InsertDataResult insertDataResult = adaptProxyService.insertData(requestArg);
            result.setData(insertDataResult);
        } catch (Exception e) {
            result.setErrCode(ResultEnum.SYSTEM_ERROR.getErrorCode());
            result.setErrMsg(e.getMessage());
            log.error("新增数据失败：", e);
        }
        // Reached on both the success path and the caught-exception path.
        Thread.currentThread().setName(oldName);
        return result;
    }

    /**
     * 更新
     *
     * @param requestArg 请求参数
     * @return {@link Result<UpdateDataResult>}
     */
    @RequestMapping(value = "/update", method = RequestMethod.POST, produces = "application/json; charset=UTF-8")
    @ResponseBody
    public Result<UpdateDataResult> updateData(@RequestBody SaveSqlArg requestArg) {
        // Same catch-and-wrap pattern as create, applied to updateData.
        Result<UpdateDataResult> result = new Result<>();
        String oldName = Thread.currentThread().getName();
        try {
            UpdateDataResult updateDataResult = adaptProxyService.updateData(requestArg);
            result.setData(updateDataResult);
        } catch (Exception e) {
            result.setErrCode(ResultEnum.SYSTEM_ERROR.getErrorCode());
            result.setErrMsg(e.getMessage());
            log.error("更新数据失败：", e);
        }
        Thread.currentThread().setName(oldName);
        return result;
    }

    /**
     * 查询列表
     *
     * @param requestArg 查询参数
     * @return {@link Result<ListResult<DssDataDto>>}
     */
    @RequestMapping(value = "/queryMasterBatch", method = RequestMethod.POST, produces = "application/json; charset=UTF-8")
    @ResponseBody
    public Result<ListResult<DssDataDto>> queryData(@RequestBody QueryByTimeFilterArg requestArg) {
        Result<ListResult<DssDataDto>> result = new Result<>();
        String oldName = Thread.currentThread().getName();
        try {
            List<DssDataDto> datas = adaptProxyService.queryMasterBatch(requestArg);
            // totalNum is the size of the returned list, so an empty result gives 0.
            ListResult<DssDataDto> listResult = new ListResult<DssDataDto>().setTotalNum(datas.size()).setDataList(datas);
            result.setData(listResult);
        } catch (Exception e) {
            result.setErrCode(ResultEnum.SYSTEM_ERROR.getErrorCode());
            result.setErrMsg(e.getMessage());
            log.error("查询列表失败：", e);
        }
        Thread.currentThread().setName(oldName);
        return result;
    }

    /**
     * 获取数据
     *
     * @param requestArg 请求参数
     * @return {@link Result<DssDataDto>}
     */
    @RequestMapping("/queryMasterById")
    @ResponseBody
    public Result<DssDataDto> getData(@RequestBody QueryBySqlArg requestArg) {
        // The mapping names no HTTP method, so this endpoint accepts any method, unlike create,
        // which is POST only.
        Result<DssDataDto> result = new Result<>();
        String oldName = Thread.currentThread().getName();
        try {
            // If the service returns null, the Result is still a success with null data.
            DssDataDto data = adaptProxyService.queryMasterById(requestArg);
            result.setData(data);
        } catch (Exception e) {
            result.setErrCode(ResultEnum.SYSTEM_ERROR.getErrorCode());
            result.setErrMsg(e.getMessage());
            log.error("查询数据失败：", e);
        }
        Thread.currentThread().setName(oldName);
        return result;
    }

}
