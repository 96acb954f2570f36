package com.syvilor.chatranslator.network.api;

/**
 * 翻译API接口，定义翻译服务的基本操作
 */
public interface TranslationAPI {
    /**
     * 翻译文本
     * @param text 要翻译的文本
     * @param sourceLanguage 源语言
     * @param targetLanguage 目标语言
     * @return 翻译后的文本
     * @throws Exception 翻译过程中可能出现的异常
     */
    String translate(String text, String sourceLanguage, String targetLanguage) throws Exception;
    
    /**
     * 获取API名称
     * @return API名称
     */
    String getName();
}
