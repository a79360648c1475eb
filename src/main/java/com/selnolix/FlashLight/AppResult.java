package com.selnolix.FlashLight;

/**
 * The result that ResponseResult carries; nothing reads its content yet.
 */
public class AppResult {

}
