/*
 * Runs one signing request. The processor creates its own SignUtil and hands it to the given
 * Signer, then marks the Signer's JSON result as successful before returning it.
 */
package kz.obmerex.nursign.helpers;

import kz.obmerex.nursign.exceptions.NURSignException;
import kz.obmerex.nursign.osgi.BundleLog;
import kz.obmerex.nursign.util.SignUtil;

import org.json.JSONObject;

/**
 * Обработчик возвращает результат цифровой подписи
 */
public class SignProcessor {

    private Signer signer;
    private SignUtil signUtil;

    public SignProcessor(Signer signer) throws NURSignException {
        this.signer = signer;
        signUtil = new SignUtil();
    }

    /**
     * Формирует ответ с подписью
     *
     * @return ответ
     * @throws NURSignException
     */
    public JSONObject processSign() throws NURSignException {
        BundleLog.LOG.info("Begin sign");

        JSONObject response = signer.sign(signUtil);

        // If sign throws, the exception propagates and no errorCode is added, so only a completed
        // sign gets "NONE".
        response.put("errorCode", "NONE");
        BundleLog.LOG.info("end sign");
        BundleLog.LOG.debug(response.toString());
        return response;
    }

}
