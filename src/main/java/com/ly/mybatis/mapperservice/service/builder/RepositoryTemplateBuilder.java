/*
 * Builds a runtime subclass of RepositoryTemplate around one MyBatis-Plus mapper. parse() finds
 * the mapper interface and then the entity type from its BaseMapper generic. From the entity it
 * derives the vo, the condition form, the index fields and the matching AutoInject beans, and
 * records each under the name of the accessor that returns it. getTemplate() then has cglib answer
 * those accessors with the recorded values, leave Object methods alone and run the inherited code
 * for everything else. parse() must run first, since the filter and the callbacks are read from
 * the state it fills.
 */
package com.ly.mybatis.mapperservice.service.builder;

import cn.hutool.extra.spring.SpringUtil;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.ly.mybatis.mapperservice.annotation.AutoInject;
import com.ly.mybatis.mapperservice.annotation.Relation;
import com.ly.mybatis.mapperservice.model.Result;
import com.ly.mybatis.mapperservice.table.MyBatisTableUtil;
import com.ly.mybatis.mapperservice.table.TableFieldInfo;
import com.ly.mybatis.mapperservice.table.TableInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.sf.cglib.proxy.Callback;
import net.sf.cglib.proxy.CallbackFilter;
import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.FixedValue;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.NoOp;

import org.springframework.core.ResolvableType;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.ClassUtils;

public class RepositoryTemplateBuilder {
    /**
     * Maps an accessor name to its position in cache, which is also the index of its FixedValue
     * callback.
     */
    private final Map<String, Integer> indexMap = new HashMap<>();
    /**
     * Holds the recorded values in put() order; its size sets the indexes of the two callbacks
     * that follow them.
     */
    private final List<Object> cache = new ArrayList<>();
    private final BaseMapper mapper;
    private Class<?> mapperClass;
    private Class<?> entityClass;
    private Class<?> voClass;
    private Class<?> conditionFormClass;
    private Result<List<TableFieldInfo>> indexes;
    private Object[] injects;

    public RepositoryTemplateBuilder(BaseMapper mapper) {
        this.mapper = mapper;
    }

    /**
     * The order matters: the entity class comes from mapperClass, and every later step reads
     * entityClass. A second call appends another set of values and repoints indexMap to them.
     */
    public void parse() {
        parseMapperClass();
        parseEntityClass();
        parseVoClass();
        parseConditionFormClass();
        parseIndexes();
        parseInjects();
        // These calls give getIndexes index 0 through getConditionFormClass at 6, so Object
        // methods get callback 7 and all other methods get 8.
        put("getIndexes", indexes);
        put("getEntityClass", entityClass);
        put("getMapperClass", mapperClass);
        put("getBaseMapper", mapper);
        put("getVoClass", voClass);
        put("getInject", injects);
        put("getConditionFormClass", conditionFormClass);
    }

    public RepositoryTemplate getTemplate() {
        Enhancer enhancer = new Enhancer();
        enhancer.setSuperclass(RepositoryTemplate.class);
        enhancer.setCallbackFilter(getCallbackFilter());
        enhancer.setCallbacks(getCallbacks());
        return (RepositoryTemplate) enhancer.create();
    }

    public BaseMapper getMapper() {
        return mapper;
    }

    public Class<?> getMapperClass() {
        return mapperClass;
    }

    public Class<?> getEntityClass() {
        return entityClass;
    }

    public Class<?> getVoClass() {
        return voClass;
    }

    public Class<?> getConditionFormClass() {
        return conditionFormClass;
    }

    public Result<List<TableFieldInfo>> getIndexes() {
        return indexes;
    }

    public Object[] getInjects() {
        return injects;
    }

    private void parseMapperClass() {
        // The first BaseMapper interface that the mapper's class or a superclass implements, for a
        // JDK proxy as for any other class. When there is none, mapperClass stays null.
        for (Class<?> anInterface : ClassUtils.getAllInterfacesForClass(mapper.getClass())) {
            if (BaseMapper.class.isAssignableFrom(anInterface)) {
                mapperClass = anInterface;
                return;
            }
        }
    }

    private void parseEntityClass() {
        // Takes the first type argument that mapperClass gives BaseMapper, for example User for
        // UserMapper extends BaseMapper<User>; it is null when that argument cannot be resolved.
        entityClass = ResolvableType.forClass(mapperClass).as(BaseMapper.class).resolveGeneric(0);
    }

    private void parseVoClass() {
        Relation relation = AnnotationUtils.findAnnotation(entityClass, Relation.class);
        // Only the first vo class counts, so vo = {A.class, B.class} gives A; a missing annotation
        // or an empty array falls back to the entity class. The condition form below follows the
        // same rule.
        voClass = Optional.ofNullable(relation)
                .map(Relation::vo)
                .map(classes -> classes.length > 0 ? classes[0] : null)
                .orElse(entityClass);
    }

    private void parseConditionFormClass() {
        Relation relation = AnnotationUtils.findAnnotation(entityClass, Relation.class);
        conditionFormClass = Optional.ofNullable(relation)
                .map(Relation::conditionForm)
                .map(classes -> classes.length > 0 ? classes[0] : null)
                .orElse(entityClass);
    }

    /**
     * Problems are reported in the Result rather than thrown, so Batch sees a failed getIndexes
     * instead of an exception here.
     */
    private void parseIndexes() {
        Result<List<TableFieldInfo>> result = new Result<>();
        TableInfo tableInfo = MyBatisTableUtil.getTableInfo(entityClass);
        if (tableInfo == null) {
            result.setSuccess(false);
            result.setMessage("tableInfo不能为空, entity:" + entityClass.getName());
            this.indexes = result;
            return;
        }
        Relation relation = AnnotationUtils.findAnnotation(entityClass, Relation.class);
        List<TableFieldInfo> indexes = new ArrayList<>();
        // Listed names are matched against the field properties, so the list keeps the table's
        // field order and names that match no field are dropped. Without listed indexes, the
        // primary key is the only index.
        if (relation != null && relation.indexes().length != 0) {
            Set<String> indexNames = new HashSet<>(Arrays.asList(relation.indexes()));
            indexes.addAll(
                    tableInfo.getFieldList()
                            .stream()
                            .filter(tableFieldInfo -> {
                                return indexNames.contains(tableFieldInfo.getProperty());
                            })
                            .collect(Collectors.toList())
            );
        } else {
            if (tableInfo.getPrimaryFieldInfo() == null) {
                result.setSuccess(false);
                result.setMessage("没有主键,entity:" + entityClass.getName());
                this.indexes = result;
                return;
            }
            indexes.add(tableInfo.getPrimaryFieldInfo());
        }
        result.setSuccess(true);
        result.setResult(indexes);
        this.indexes = result;
    }

    private void parseInjects() {
        // Needs the Spring context to be ready when parse runs. A bean is kept only when its
        // AutoInject entityClass is exactly this entity class.
        injects = SpringUtil.getApplicationContext()
                .getBeansWithAnnotation(AutoInject.class)
                .values()
                .stream()
                .filter(bean -> {
                    return Objects.equals(AnnotationUtils.findAnnotation(bean.getClass(), AutoInject.class).entityClass(), entityClass);
                })
                .toArray();

    }


    private void put(String name, Object object) {
        indexMap.put(name, cache.size());
        cache.add(object);
    }

    // 已解析的方法返回固定值，Object 的方法不拦截，其余方法调用父类实现
    private CallbackFilter getCallbackFilter() {
        return method -> {
            // Matching is by name only, so every overload of a recorded accessor name also returns
            // the fixed value.
            if (indexMap.containsKey(method.getName())) {
                return indexMap.get(method.getName());
            }
            if (method.getDeclaringClass().equals(Object.class)) {
                return cache.size();
            }
            return cache.size() + 1;
        };
    }

    private Callback[] getCallbacks() {
        Callback[] callbacks = new Callback[cache.size() + 2];
        int i = 0;
        for (Object o : cache) {
            // Each lambda captures its own element, so callback i always returns cache entry i.
            callbacks[i++] = (FixedValue) () -> o;
        }
        callbacks[i++] = NoOp.INSTANCE;
        // invokeSuper runs the inherited code with the proxy as this, so accessor calls made
        // inside that code still reach the fixed values.
        callbacks[i] = (MethodInterceptor) (obj, method, args, proxy) -> proxy.invokeSuper(obj, args);
        return callbacks;
    }
}
