/*
 * Writes an app's deployable metadata, form pages and plugin scripts as files into the user's
 * personal Git working copy. handler first computes the target folder into the gitRootPath field,
 * then saveApp exports only when DevportalCommonUtil.isExportMetaToLocal() is on. Every later
 * write reads that field, so setRepositoryPath must run first. At each step, files whose names
 * GitOperationUtil.isIgnoreFile accepts are dropped. getAppFileStatus separately checks whether
 * the app's first file already has a commit.
 */
package kd.bos.devportal.business.git;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.business.hosting.GitOperationUtil;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.util.DevportalCommonUtil;

/**
 * 保存文件
 */
public class GitSaveFileHandler implements GitHandler {

	private static final String APP = "app";
	private static final String BIZAPPID = "bizappid";
	private final static Log log = LogFactory.getLog(GitSaveFileHandler.class);
	/**
	 * Target folder for all writes: the personal repository path plus the normalized root path,
	 * set at the start of each handler call.
	 */
	private String gitRootPath;

	@Override
	public void handler(GitContext ctx, AbstractFormPlugin plugin) {
		// 获取保存的路径
		setRepositoryPath(ctx);
		// 保存当前应用所有文件
		saveApp(ctx, plugin);
	}

	/**
	 * Checks only the first non-ignored app file for a last commit in the repository under the
	 * configured root; any failure, including get(0) throwing on an empty list, is logged and
	 * reported as true.
	 */
	public boolean getAppFileStatus(GitContext ctx) {
		try {
			List<DeployFile> deployFile = MetadataDao.getAppDeployFile(ctx.getBizAppId());
			deployFile = deployFile.stream().filter(f -> !GitOperationUtil.isIgnoreFile(f.getFileName()))
					.collect(Collectors.toList());
			String lastCommitFile = GitOperationUtils.getLastCommitFile(ctx.getPersonalGitRepository(), ctx.getGitRootPath(), deployFile.get(0).getFileName());
			return lastCommitFile != null;
		}
		catch(Exception e) {
			log.error("", e);
		}
	
		return true;
	
	}
	
	private void saveApp(GitContext ctx, AbstractFormPlugin plugin) {
		// 以应用为单位进行备份则调用备份整个应用
		if (DevportalCommonUtil.isExportMetaToLocal()) {
			exportAppFile(ctx.getBizAppId());
		}
	}

	private void setRepositoryPath(GitContext ctx) {
		String personalGitRepository = ctx.getPersonalGitRepository();
		gitRootPath = personalGitRepository + getMetadataRootPath(ctx.getGitRootPath());
	}

	/**
	 * 获取仓库路径
	 */
	private String getRepositoryPath() {
		return this.gitRootPath;
	}

	/**
	 * 以同步方式备份应用文件
	 *
	 * @param bizAppId
	 */
	private void exportAppFile(String bizAppId) {
		// One try covers all three steps, so an exception in app metadata skips pages and scripts,
		// and errors reach only the log, not the caller.
		try {
			//获取应用metadata，page，script
			//metadata
			List<DeployFile> deployFile = MetadataDao.getAppDeployFile(bizAppId);
			deployFile = deployFile.stream().filter(f -> !GitOperationUtil.isIgnoreFile(f.getFileName()))
					.collect(Collectors.toList());
			// 保存文件到git仓库
			saveFileToLocalRepository(deployFile);
			// page
			exportPageFile(bizAppId);
			// script
			exportScriptFile(bizAppId);
		}
		catch(Exception e) {
			log.error(e);
		}
		
	}

	/**
	 * 保存文件到本地仓库
	 *
	 * @param deployFileList
	 */
	private void saveFileToLocalRepository(List<DeployFile> deployFileList) {
		String repositoryPath = getRepositoryPath();
		for (DeployFile f : deployFileList) {
			// Files are written one at a time; an exception on one file stops the rest of the list
			// and is caught by a caller's try.
			GitOperationUtil.saveFile(f.getFileName(), f.getFileContent(), repositoryPath);
		}
	}

	/**
	 * 同步方式备份页面
	 *
	 * @param bizAppId
	 */
	private void exportPageFile(String bizAppId) {
		List<Map<String, String>> mapList = getPage(bizAppId);
		List<DeployFile> fileList = new ArrayList<>(mapList.size());
		for (Map<String, String> map : mapList) {
			// A form whose metadata cannot be loaded is logged by id and left out, so one bad form
			// does not stop the others; all collected files are written together at the end.
			List<DeployFile> file = null;
			try {
				// 获取单个页面元数据
				String id = map.get("id");
				String bizUnitId = map.get("unitId");
				file = MetadataDao.getFormDeployFile(id, bizAppId, bizUnitId);
				file = file.stream().filter(f -> !GitOperationUtil.isIgnoreFile(f.getFileName()))
						.collect(Collectors.toList());
			} catch (Exception e) {
				log.error(map.get("id"), e);
			}
			if (file != null) {
				fileList.addAll(file);
			}

		}
		saveFileToLocalRepository(fileList);
	}

	/**
	 * 同步方式备份脚本
	 *
	 * @param bizAppId
	 */
	private void exportScriptFile(String bizAppId) {
		List<String> scripts = getKs(bizAppId);
		try {
			// Exports all the app's scripts in one call by their ids; getKs runs outside this try,
			// so a query failure there reaches exportAppFile's catch.
			List<DeployFile> scriptDeployFile = MetadataDao.getScriptDeployFile(scripts.toArray(new String[0]));
			saveFileToLocalRepository(scriptDeployFile);
		} catch (Exception e) {
			log.error(e);
		}
	}

	/**
	 * 获取应用下的所有页面，包括子页面
	 */
	private List<Map<String, String>> getPage(String bizAppId) {
		// 获取应用和单元关联的实体
		QFilter qFilter = new QFilter("bizapp", "=", bizAppId);
		QFilter[] filters = new QFilter[]{qFilter};
		String unitFormFields = "bizapp,bizunit,form";
		String formFields = "id,number,name,type,parentid";
		List<Map<String, String>> list = new ArrayList<>(10);

		// Inner-joins the app's unit-form relations with all form metadata on form = id, so
		// relations whose form has no metadata row are dropped; each result row gives the form id
		// and its unit id. Try-with-resources closes all three DataSets.
		try (DataSet ds = QueryServiceHelper.queryDataSet("bos_devportal_unitrelform",
						"bos_devportal_unitrelform", unitFormFields, filters, "form asc");
				// 获取所有表单
				DataSet formDataSet = QueryServiceHelper.queryDataSet("bos_formmeta", "bos_formmeta", formFields,
						null, "number asc");
				// 和单元关联的实体进行join操作，并select单元和表单id
				DataSet result = ds.join(formDataSet, JoinType.INNER).on("form", "id")
						.select(new String[]{"bizunit", "form"},
								new String[]{"id", "number", "name", "type", "parentid"})
						.finish()) {

			for (Row row : result) {
				Map<String, String> map = new HashMap<>(2);
				map.put("id", row.getString("id"));
				map.put("unitId", row.getString("bizunit"));
				list.add(map);
			}
		}

		return list;
	}

	private List<String> getKs(String bizAppId) {
		// Only the script id is read below; the ids are then passed to
		// MetadataDao.getScriptDeployFile.
		String scriptFields = "id, txt_scriptnumber, txt_scriptname, bizunitid";
		QFilter scriptFilter_1 = new QFilter(BIZAPPID, "=", bizAppId);
		QFilter[] scriptFilters = new QFilter[]{scriptFilter_1};
		String scriptOrderBy = "txt_scriptnumber";
		List<String> list = new ArrayList<>(10);
		DynamicObjectCollection scriptInfo = QueryServiceHelper.query("ide_pluginscript", scriptFields, scriptFilters,
				scriptOrderBy);
		for (DynamicObject obj : scriptInfo) {
			list.add(obj.getString("id"));
		}
		return list;
	}
	
	/**
	 * 获取元数据根目录，统一路径分隔符并以分隔符开头
	 */
	private String getMetadataRootPath(String gitRootpath) {
		String result = "";
		// quoteReplacement is needed because a lone backslash is an escape in a replacement string
		// and would make replaceAll throw on Windows.
		String separator = Matcher.quoteReplacement(File.separator);
		if (!StringUtils.isBlank(gitRootpath)) {
			// Both backslash and slash become the platform separator, and a leading separator is
			// added if missing, e.g. on Linux src\meta becomes /src/meta. A blank root gives an
			// empty string, so files go straight into the personal repository.
			gitRootpath = gitRootpath.replaceAll("\\\\", separator).replaceAll("/", separator);
			if (!gitRootpath.startsWith(File.separator)) {
				result = File.separator + gitRootpath;
			} else {
				result = gitRootpath;
			}
		}
		return result;
	}



}
