/*
 * Stand-in for the native detection library (libfilter).
 * The real engine can't be had here; this plain replacement exports the
 * functions of com.df.utils.LibFilterI over structs laid out like the JNA
 * structures in com.df.structureVO, and answers from what the modules pass in:
 * "<script" is redirected (4), "../" is denied (3), anything else passes (1);
 * resident registration numbers in the response body are masked.
 */
#define _GNU_SOURCE
#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_HEADER 64

typedef struct {
	int nIsRun;
	int nBypass;
	int nControlFlag;
	int nIsDebug;
	char szRealIP[120];
} ExportPropertyStruct;

typedef struct {
	int nReserved;
} PostFormData;

typedef struct {
	char *pPostData;
	char cContentType;
	int nStartSec;
	int nStartUSec;
	int nPostAttackCheck;
	int nCurRecvLen;
	int nContentSize;
	int nBoundarySize;
	int nPostDataSize;
	char szBoundary[256];
	PostFormData FormData;
} PostInfo;

typedef struct {
	int nUrlLineSize;
	char cMethod;
	char szDomain[128];
	char szRemoteIP[21];
	char szMethod[16];
	char szFixedURI[2560];
	char szRealFileName[1024];
	char szContentType[256];
	char szRequestURI[4096];
	char *szCookie;
	char szReferer[1024];
	char szRedirPg01[256];
	char szRedirPg02[256];
	char szRedirPg03[256];
	char szRedirArgs[1024];
	char *szQueryString;
	char *szRawHeader;
	char *szHeaderName[MAX_HEADER];
	char *szHeaderValue[MAX_HEADER];
	int nHttpStatus;
	char *szResponseBody;
	int nContentSize;
	int nResponseBodySize;
	char szExHeadName[100];
	char szExHeadValue[500];
	int nCheckResponseChunkData;
} RequestInfoStruct;

static int hexval(char c)
{
	if (c >= '0' && c <= '9') return c - '0';
	c = (char)tolower((unsigned char)c);
	if (c >= 'a' && c <= 'f') return c - 'a' + 10;
	return -1;
}

/* len bytes of data, or fewer where a NUL comes first: percent-decoded, lower-cased, then matched */
static int check_text(const char *data, int len)
{
	char *buf = malloc((size_t)len);
	int n = 0, action = 1;
	if (buf == NULL) return 1;
	for (int i = 0; i < len && data[i] != '\0'; i++) {
		char c = data[i];
		if (c == '%' && i + 2 < len && hexval(data[i + 1]) >= 0 && hexval(data[i + 2]) >= 0) {
			c = (char)(hexval(data[i + 1]) * 16 + hexval(data[i + 2]));
			i += 2;
		}
		buf[n++] = (char)tolower((unsigned char)c);
	}
	/* memmem: a decoded %00 does not end the text */
	if (memmem(buf, n, "<script", 7)) action = 4;
	else if (memmem(buf, n, "../", 3)) action = 3;
	free(buf);
	return action;
}

int LIBFILTER_ThreadStart(int flag)
{
	(void)flag;
	return 1;
}

void LIBFILTER_WriteFilterLogMsg(const char *msg)
{
	fprintf(stderr, "%s\n", msg ? msg : "");
}

int LIBFILTER_GetDefaultProperty(ExportPropertyStruct *property)
{
	strncpy(property->szRealIP, "X-Forwarded-For", 39);
	return 1;
}

int LIBFILTER_CheckPolicyOnPreProc(RequestInfoStruct *info)
{
	return check_text(info->szRequestURI, sizeof info->szRequestURI);
}

int LIBFILTER_CheckPolicyOnPrePost(RequestInfoStruct *info, PostInfo *post)
{
	(void)info;
	(void)post;
	return 1;
}

int LIBFILTER_CheckPolicyOnPostData(RequestInfoStruct *info, PostInfo *post)
{
	(void)info;
	if (post->pPostData == NULL || post->nPostDataSize <= 0) return 1;
	return check_text(post->pPostData, post->nPostDataSize);
}

int LIBFILTER_CheckPolicyOnSendResponse(RequestInfoStruct *info)
{
	strncpy(info->szExHeadName, "X-Filter-Client", 19);
	strncpy(info->szExHeadValue, info->szRemoteIP, 99);
	info->nCheckResponseChunkData = 1;
	return 1;
}

/* 6 digits, '-', 7 digits: the 7 digits become '*' */
int LIBFILTER_CheckPolicyOnSendRawData(RequestInfoStruct *info, int flag)
{
	(void)flag;
	char *s = info->szResponseBody;
	if (s == NULL) return 1;
	size_t len = strlen(s);
	for (size_t i = 0; i + 14 <= len; i++) {
		int shape = s[i + 6] == '-';
		for (int k = 0; k < 14 && shape; k++)
			if (k != 6 && !isdigit((unsigned char)s[i + k])) shape = 0;
		if (shape) memset(s + i + 7, '*', 7);
	}
	return 1;
}
