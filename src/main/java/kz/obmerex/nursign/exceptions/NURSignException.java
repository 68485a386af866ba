package kz.obmerex.nursign.exceptions;

/**
 * Exception with custom exception types
 */
public class NURSignException extends Exception {
    private ExceptionTypes exceptionType;

    /**
     * Constructs {@link NURSignException} with exceptionType and exception
     * 
     * @param types
     * @param e
     */
    public NURSignException(ExceptionTypes types, Exception e) {
        super(e);
        this.exceptionType = types;
    }

    /**
     * Constructs {@link NURSignException} with exceptionType
     * 
     * @param type
     */
    public NURSignException(ExceptionTypes type) {
        this.exceptionType = type;
    }

    /* GETTERS */
    public ExceptionTypes getExceptionTypes() {
        return exceptionType;
    }

    /**
     * Codes are set per constant, independent of declaration order. MainDialog looks up the user
     * message by name(), so renaming a constant needs a matching resource bundle key.
     */
    public static enum ExceptionTypes {
        // ошибки при загрузке файла на сервер
        CANCEL(1), MAX_FILE_SIZE_EXCEEDED(2), UPLOAD_FILE_EXCEPTION(3), UPLOAD_FILE_NOT_FOUND(4), CHECK_FILE_EXIST_ERROR(5), OTHER(6),
        // ошибки при подписании файла
        GET_SIGNATURE_FAILED(7), SELECT_CERT_ERROR(8), SIGN_XML_FAILED(9), SIGN_PLAIN_DATA_FAILED(10), GET_FILE_FAILED(11), GET_HASH_FAILED(
                12), CREATE_CMS_ERROR(13),
        // ошибки при скачивании файла
        NOT_VALID_URL(14), FILE_NOT_FOUND(15), TYPE_NOT_SUPPORTED(16), WRONG_PASSWORD(17), DOWNLOAD_FILE_EXCEPTION(18), EMPTY_STORAGE_NAME(19), UNKNOW_STORAGE(
                20), CERTIFICATE_PARSING_ERROR(21), TIMESTAMP_CREATION_FAILURE(22);

        private int code;

        ExceptionTypes(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Returns the same field as getExceptionTypes().
     */
    public ExceptionTypes getExceptionType() {
        return exceptionType;
    }

}
